/*
 * Hosts the gesture-password screens in a single fragment container. On creation it reads the
 * stored gesture password and loads a setup fragment when none is stored, or a lock fragment
 * otherwise, giving either one the stored value as its "password" argument. When a password is
 * reported through the listener callback while the lock fragment is shown, the activity starts a
 * setup fragment in mode 2 from it.
 */
package com.elralio.smarthome.ui.mine.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.preference.Preference;

public class SetupGesturePasswordActivity extends BaseActivity implements PasswordEntryListener {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pwd = Preference.getPreferences().getGesturePassword();
        Bundle data;
        BackHandlerFragment fragment;

        // No gesture password yet: set one up, otherwise verify the existing one
        if (TextUtils.isEmpty(pwd)) {
            // Returns without loading if a setup fragment is already attached, so a recreated
            // activity does not add a second one.
            GestureSetupFragment setupFragment = findFragment(GestureSetupFragment.class);
            if (setupFragment != null) {
                return;
            }

            data = new Bundle();
            // On this branch pwd is null or empty.
            data.putString("password", pwd);
            fragment = new GestureSetupFragment();
        } else {
            GestureLockFragment lockFragment = findFragment(GestureLockFragment.class);
            if (lockFragment != null) {
                return;
            }

            data = new Bundle();
            data.putString("password", pwd);
            fragment = new GestureLockFragment();
        }

        fragment.setArguments(data);
        loadRootFragment(R.id.layout_container, fragment);
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onPasswordEntered(String password) {
        // Acts only while a lock fragment is present. With none attached, the entered password is
        // ignored.
        BackHandlerFragment fragment = findFragment(GestureLockFragment.class);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putString("password", password);
            data.putInt("mode", 2);
            GestureSetupFragment setupFragment = new GestureSetupFragment();
            setupFragment.setArguments(data);
            fragment.start(setupFragment);
        }
    }
}
