/*
 * Container activity for AddTimingFragment: on first creation it passes the intent's extras to a
 * new fragment as arguments and loads it as the root of layout_container. When the activity is
 * recreated, the existing fragment is found and reused, so no second copy is added.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AddTimingActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddTimingFragment fragment = findFragment(AddTimingFragment.class);
        if (fragment == null) {
            fragment = new AddTimingFragment();
            Intent intent = getIntent();
            // Without an intent the fragment is still loaded, only with no arguments.
            if (intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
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
