/*
 * Hosts AddSceneFragment as the root of a full-screen fragment container and hands it the starting
 * intent's extras, so a "sceneId" extra opens the form for that scene.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

/**
 * Adds a scene, or edits the one whose "sceneId" extra it is given (AddSceneFragment).
 */
public class AddSceneActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated the fragment manager brings the fragment back, so a new
        // root fragment is added only when none is found; without this check a second form would
        // be stacked.
        AddSceneFragment fragment = findFragment(AddSceneFragment.class);
        if (fragment == null) {
            fragment = new AddSceneFragment();
            Intent intent = getIntent();
            if (intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {}

    @Override
    public void onClickView(View view) {}
}
