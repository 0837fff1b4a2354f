/*
 * Hosts a single full-screen fragment container and, on first creation, loads
 * GatewayOrviboAddTip1Fragment as its root screen; the activity itself handles no clicks and adds
 * no views.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewayorvibo;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class GatewayOrviboAddActivity extends BaseSupportActivity {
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

        // The lookup comes first so that when the activity is recreated and the fragment has been
        // restored, a second root fragment is not loaded over it.
        GatewayOrviboAddTip1Fragment fragment = findFragment(GatewayOrviboAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new GatewayOrviboAddTip1Fragment();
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
