/*
 * Hosts a full-screen fragment container and, on first creation, loads ElralioWifiAddTip1Fragment
 * as root with every launching intent extra as its arguments.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ElralioWifiAddActivity extends BaseSupportActivity {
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

        // Looked up first so that a fragment restored after the activity is recreated is kept and
        // not loaded a second time.
        ElralioWifiAddTip1Fragment fragment = findFragment(ElralioWifiAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddTip1Fragment();
            // Extras are forwarded only when the intent has them; otherwise the fragment gets no
            // arguments and must cope with a null bundle.
            Intent intent = getIntent();
            if(intent!=null){
                Bundle bundle = intent.getExtras();
                if(bundle!=null){
                    fragment.setArguments(bundle);
                }
            }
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
