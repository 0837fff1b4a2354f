/*
 * Hosts a full-screen fragment container and picks the first screen from the "type" extra of the
 * launching intent. The chosen fragment gets every intent extra as its arguments. It is loaded as
 * root only when no fragment of that class is already present.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class GatewayWLAddActivity extends BaseSupportActivity {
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

        // TextUtils.equals accepts null, so a missing "type" extra falls through to the else
        // branch, as does any value other than "GW_WL02".
        String type = getIntent().getStringExtra("type");
        if(TextUtils.equals(type, "GW_WL02")){
            GatewayWL02AddTip1Fragment fragment = findFragment(GatewayWL02AddTip1Fragment.class);
            if (fragment == null) {
                fragment = new GatewayWL02AddTip1Fragment();
                Intent intent = getIntent();
                if (intent != null) {
                    // The whole extras bundle is passed on, so the fragment sees "type" and every
                    // other extra; with no extras the fragment is left with no arguments at all.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                }
                loadRootFragment(R.id.layout_container, fragment);
            }
        } else {
            // This is the default branch: every type except "GW_WL02", including a missing one,
            // gets GatewayWLAddTip1Fragment, with the same extras forwarding.
            GatewayWLAddTip1Fragment fragment = findFragment(GatewayWLAddTip1Fragment.class);
            if (fragment == null) {
                fragment = new GatewayWLAddTip1Fragment();
                Intent intent = getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                }
                loadRootFragment(R.id.layout_container, fragment);
            }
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
