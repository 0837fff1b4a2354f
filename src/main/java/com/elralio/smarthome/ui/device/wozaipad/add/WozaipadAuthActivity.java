/*
 * Hosts the QR authorization flow. On first creation it creates WozaipadAuthFragment with the
 * launching intent's extras, from which the fragment reads qrCode, and loads it as the root. That
 * fragment, or the failure fragment it pushes, later sets this activity's result and finishes it.
 */
package com.elralio.smarthome.ui.device.wozaipad.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class WozaipadAuthActivity extends BaseSupportActivity {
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
        // Looking the fragment up first avoids adding a duplicate after recreation.
        WozaipadAuthFragment wozaipadAuthFragment = findFragment(WozaipadAuthFragment.class);
        if (wozaipadAuthFragment == null) {
            wozaipadAuthFragment = new WozaipadAuthFragment();
            Intent intent = getIntent();
            if (intent != null) wozaipadAuthFragment.setArguments(intent.getExtras());
            loadRootFragment(R.id.layout_container, wozaipadAuthFragment);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
