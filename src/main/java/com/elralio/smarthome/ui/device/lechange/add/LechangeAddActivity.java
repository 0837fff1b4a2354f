/*
 * Hosts the Lechange add flow in one full-screen container and picks the first fragment from the
 * isWifiConfig intent extra. Wi-Fi mode starts LechangeConfigWifi2Fragment with the intent's
 * deviceId; otherwise LechangeAddTip1Fragment starts with empty arguments. Fragments read
 * isWifiConfig and type from this activity's intent.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class LechangeAddActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean _isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        if (_isWifiConfig) {
            LechangeConfigWifi2Fragment fragment = findFragment(LechangeConfigWifi2Fragment.class);
            // When the activity is recreated, the restored fragment is found here, and loading it
            // again would stack a duplicate.
            if (fragment != null) {
                return;
            }
            fragment = new LechangeConfigWifi2Fragment();
            Bundle args = new Bundle();
            args.putString("deviceId", getIntent().getStringExtra("deviceId"));
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment);
        } else {
            LechangeAddTip1Fragment fragment = findFragment(LechangeAddTip1Fragment.class);
            if (fragment != null) {
                return;
            }
            fragment = new LechangeAddTip1Fragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
    }

    @Override
    public boolean isTopPaddingEnable() {
        // Top padding is turned off for this container.
        return false;
    }
}
