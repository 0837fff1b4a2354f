/*
 * Hosts the YQ gateway add flow, always rooting it at YQGatewayAddTip1Fragment with an empty
 * argument Bundle inside the shared full-screen fragment container layout. If recreation has
 * already restored that fragment, onCreate returns without loading another root.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class YQGatewayAddActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment already restored into the activity is kept; no second root is added.
        YQGatewayAddTip1Fragment fragment = findFragment(YQGatewayAddTip1Fragment.class);
        if (fragment != null) {
            return;
        }
        fragment = new YQGatewayAddTip1Fragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        // layout_container is the holder inside the layout returned by getContentResId.
        loadRootFragment(R.id.layout_container, fragment);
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
    public void onClickView(View v) {

    }

    private static final String GET_DATA = "get_data";

}
