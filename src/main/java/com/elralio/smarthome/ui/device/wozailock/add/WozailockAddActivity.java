/*
 * Entry screen for adding a lock. onCreate picks the first fragment from the boolean extra
 * "isWifiConfig": the Wi-Fi fragment when it is true, the name-input fragment otherwise. All
 * intent extras are copied into that fragment's arguments. The fragment is put in the full-screen
 * container only when one of that class is not already found.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

/**
 * 智能门锁添加入口
 */
public class WozailockAddActivity extends BaseSupportActivity {
    @Override
    public boolean isTopPaddingEnable() {
        // Top padding is turned off for the full-screen fragment container.
        return false;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    /**
     * Left empty because the fragment is set up in onCreate after super.onCreate.
     */
    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        if (isWifiConfig) {
            // An existing fragment that is already attached is kept as it is.
            WozailockAddWifiFragment fragment = findFragment(WozailockAddWifiFragment.class);
            if (fragment != null) {
                return;
            }
            fragment = new WozailockAddWifiFragment();
            // A copy of the intent extras, so the fragment gets the same keys the activity was
            // started with.
            Bundle args = new Bundle(getIntent().getExtras());
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment);
        } else {
            WozailockAddInputNameFragment fragment = findFragment(WozailockAddInputNameFragment.class);
            if (fragment != null) {
                return;
            }
            fragment = new WozailockAddInputNameFragment();
            Bundle args = new Bundle(getIntent().getExtras());
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
