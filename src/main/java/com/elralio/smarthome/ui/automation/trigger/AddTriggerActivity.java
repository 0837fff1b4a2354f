/*
 * Shows the trigger-adding screen by placing one AddTriggerFragment in a full-screen container.
 * The fragment gets the launching intent's extras as its arguments.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AddTriggerActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AddTriggerFragment fragment = (AddTriggerFragment) findFragment(AddTriggerFragment.class);
        // If findFragment already returns an AddTriggerFragment, as after the activity is
        // recreated, that instance is kept and nothing is loaded. Only the first creation builds
        // the fragment, so a second copy is not stacked into the container.
        if (fragment == null) {
            fragment = new AddTriggerFragment();
            Intent intent = getIntent();
            if (intent != null) {
                // The whole extras bundle goes to the fragment unchanged, so it reads any keys the
                // caller set. A null bundle leaves the fragment without arguments.
                Bundle bundle = intent.getExtras();
                fragment.setArguments(bundle);
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
