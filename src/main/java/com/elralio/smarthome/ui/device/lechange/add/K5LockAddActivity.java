/*
 * Hosts the add-lock flow in a full-screen fragment container, starting it at
 * K5LockAddTip1Fragment unless one was restored, and forwards the deviceId extra only when the
 * intent asks for WiFi configuration.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class K5LockAddActivity extends BaseSupportActivity {

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        // A fragment already restored into the activity is kept as it is.
        K5LockAddTip1Fragment fragment = findFragment(K5LockAddTip1Fragment.class);
        if (fragment != null) {
            return;
        }
        fragment = new K5LockAddTip1Fragment();
        Bundle bundle = new Bundle();
        // Without isWifiConfig the first step gets an empty bundle and no deviceId.
        if (isWifiConfig) {
            bundle.putString("deviceId", getIntent().getStringExtra("deviceId"));
        }
        fragment.setArguments(bundle);
        loadRootFragment(R.id.layout_container, fragment);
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
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }


    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onClickView(View v) {

    }

}
