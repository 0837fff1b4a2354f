/*
 * Hosts the air-monitor add flow in a full-screen fragment container with top padding turned off.
 * onCreate loads AirRadioAddTip1Fragment as the root and hands it the launching intent's extras as
 * its arguments.
 */
package com.elralio.smarthome.ui.device.sensor.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AirRadioAddActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation a restored fragment is found here, so a second root copy is not loaded
        // over it.
        AirRadioAddTip1Fragment fragment = findFragment(AirRadioAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new AirRadioAddTip1Fragment();
            Intent intent = getIntent();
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
    public void onClickView(View v) {
    }
}
