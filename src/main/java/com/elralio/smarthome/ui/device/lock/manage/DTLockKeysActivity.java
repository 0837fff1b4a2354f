/*
 * Hosts one DTLockKeysFragment in a full-screen fragment container and hands it the extras of the
 * Intent that started this screen as its arguments.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class DTLockKeysActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is built and loaded only when findFragment returns none, so one already
        // held by the activity is kept and not given the extras again.
        DTLockKeysFragment fragment = findFragment(DTLockKeysFragment.class);
        if(fragment == null) {
            fragment = new DTLockKeysFragment();
            Intent intent = getIntent();
            if(intent != null) {
                // getExtras returns null when the Intent carries no extras, so the fragment then
                // gets null arguments.
                fragment.setArguments(intent.getExtras());
            }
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
    public void onClickView(View v) {

    }

    @Override
    public boolean finishWhenLogout() {
        // Returning true marks this screen to be closed when the user logs out.
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        // Top padding is turned off for this screen.
        return false;
    }
}
