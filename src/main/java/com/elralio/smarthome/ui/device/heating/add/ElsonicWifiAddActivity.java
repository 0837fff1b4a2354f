/*
 * Hosts the first step of adding this heating device in a full-screen fragment container. On first
 * creation it loads ElsonicWifiAddTip1Fragment as the root fragment and gives it the launching
 * intent's extras as its arguments.
 */
package com.elralio.smarthome.ui.device.heating.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ElsonicWifiAddActivity extends BaseSupportActivity  {
    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looking the fragment up first means a recreated activity, whose fragments the fragment
        // manager restores, does not get a second root fragment stacked on top.
        ElsonicWifiAddTip1Fragment fragment = findFragment(ElsonicWifiAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new ElsonicWifiAddTip1Fragment();
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extra = intent.getExtras();
                // The extras, which may be null, go on unchanged, so whatever the caller put in
                // the intent is available to the tip fragment.
                fragment.setArguments(extra);
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
