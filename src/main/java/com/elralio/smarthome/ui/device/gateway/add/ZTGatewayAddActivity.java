/*
 * Hosts the gateway add flow in a full-screen container and picks its root fragment from the
 * launch intent. Either the isWifiConfig or the isAPConfig extra starts directly on the hotspot
 * screen; otherwise the flow begins on the first tip screen. The ZTGatewayHelper instance, shared
 * through getInstance by the flow's fragments, is released when this activity is destroyed.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.ui.device.gateway.add.helper.ZTGatewayHelper;

/**
 * 添加网关 Activity
 */
public class ZTGatewayAddActivity extends BaseSupportActivity {
    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAPConfig = getIntent().getBooleanExtra("isAPConfig", false);
        boolean isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        if(isWifiConfig || isAPConfig) {
            // An instance that is already attached is kept as it is; otherwise a new one
            // becomes the root.
            ZTGatewayAddAPFragment fragment = findFragment(ZTGatewayAddAPFragment.class);
            if(fragment != null) {
                return;
            }
            fragment = new ZTGatewayAddAPFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", getIntent().getStringExtra("deviceId"));
            bundle.putBoolean("isAPConfig", isAPConfig);
            // This entry point always sends isWire as false, so the hotspot screen here leads to
            // the AP config or wireless branch, never the wired one.
            bundle.putBoolean("isWire", false);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        } else {
            ZTGatewayAddTip1Fragment fragment = findFragment(ZTGatewayAddTip1Fragment.class);
            if(fragment != null) {
                return;
            }
            // The tip screen gets an empty bundle; none of the intent extras are passed to it.
            fragment = new ZTGatewayAddTip1Fragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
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

    @Override
    protected void onDestroy() {
        // Release happens before super.onDestroy, once no fragment of this flow can still use the
        // helper's domain.
        ZTGatewayHelper.release();
        super.onDestroy();
    }
}
