/*
 * Hosts the lock key-management screen as a single root fragment. On first creation it builds a
 * WozailockKeysFragment, gives it every extra from the launching intent (the detail screen sends
 * deviceId and type), and loads it into the full-screen container.
 */
package com.elralio.smarthome.ui.device.wozailock.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class WozailockKeysActivity extends BaseSupportActivity {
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
        // The lookup comes first so that, when the activity is recreated and the fragment manager
        // has restored the old fragment, a second copy is not added on top.
        WozailockKeysFragment wozailockKeysFragment = findFragment(WozailockKeysFragment.class);
        if (wozailockKeysFragment == null) {
            wozailockKeysFragment = new WozailockKeysFragment();
            Intent intent = getIntent();
            if (intent != null) {
                // Extras are forwarded as they are, so the fragment receives the same keys the
                // caller put on the intent.
                wozailockKeysFragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, wozailockKeysFragment);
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
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
