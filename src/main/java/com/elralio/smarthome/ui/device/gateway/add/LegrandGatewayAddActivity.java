/*
 * Hosts the gateway add flow in a full-screen fragment container and picks its root fragment from
 * the "isWifiConfig" intent extra. When the extra is true it starts at the access point step and
 * passes the "deviceId" extra through; otherwise it starts at the first tip screen. onDestroy
 * disconnects the shared MiniGatewayHelper, so a connection opened by the fragments ends with the
 * activity.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.ui.device.gateway.add.helper.MiniGatewayHelper;

public class LegrandGatewayAddActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so launching without it starts at the tip screen.
        boolean isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        if(isWifiConfig){
            // A fragment already restored after recreation keeps its place, and no second root is
            // loaded on top of it.
            LegrandGatewayAddAPFragment fragment = findFragment(LegrandGatewayAddAPFragment.class);
            if (fragment != null) {
                return;
            }
            fragment = new LegrandGatewayAddAPFragment();
            Bundle bundle = new Bundle();
            // A missing "deviceId" extra is passed on as null, and the access point fragment then
            // fails when it builds its access point name.
            bundle.putString("deviceId", getIntent().getStringExtra("deviceId"));
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        }else {
            LegrandGatewayAddTip1Fragment fragment = findFragment(LegrandGatewayAddTip1Fragment.class);
            if (fragment != null) {
                return;
            }
            fragment = new LegrandGatewayAddTip1Fragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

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
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected void onDestroy() {
        // Ends the gateway session here because MiniGatewayHelper is a singleton that would
        // otherwise outlive the flow.
        MiniGatewayHelper.getInstance().disconnect();
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {

    }
}
