/*
 * Hosts a full-screen fragment container and loads NBIOTAddTip1Fragment as root on first creation,
 * giving it an empty arguments bundle.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class NBIOTAddActivity extends BaseSupportActivity {

    private final static String GET_DATA = "get_data";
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

        NBIOTAddTip1Fragment fragment = findFragment(NBIOTAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddTip1Fragment();
            // The fragment gets a non-null but empty bundle, not the intent extras. Fragments in
            // this flow that need "type" read it from the host activity's intent instead, as
            // NBIOTAddWaitingFragment does.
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
}
