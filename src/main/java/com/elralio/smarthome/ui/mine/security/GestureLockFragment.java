/*
 * Compares one drawn gesture with a password passed in the arguments and reports only a match,
 * through the host activity; the tip text and colour come from GestureSetupFragment.showTip.
 */
package com.elralio.smarthome.ui.mine.security;

import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.support.view.GesturePasswordView;
import com.elralio.smarthome.support.view.TitleView;

import java.util.ArrayList;

/**
 * Checks a drawn gesture against the stored gesture password (argument "password"); a match is
 * handed to the activity as a PasswordEntryListener, a mismatch shows in red until the next touch.
 */
public class GestureLockFragment extends BackHandlerFragment {
    private TitleView titleView;
    private TextView tv_tip;
    private GesturePasswordView gesture_view;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_gesture_password;
    }

    @Override
    public void initView() {
        // Read once, when the view is built. With no arguments it is null, no drawing can equal
        // it, and every attempt shows the wrong-gesture tip.
        final String storedPassword = getArguments() != null ? getArguments().getString("password") : null;
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.gesture_password_check)).enableBack(_mActivity);
        tv_tip = rootView.findViewById(R.id.tv_tip);
        gesture_view = rootView.findViewById(R.id.gesture_view);
        gesture_view.setOnPasswordInputListener(new GesturePasswordView.PasswordInputListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(ArrayList<Integer> password) {
                // The check uses the view's string form rather than the list passed in.
                String entered = gesture_view.getPasswordString();
                // On a match the host activity is cast to PasswordEntryListener, so it must
                // implement that interface or the cast throws.
                if (entered.equals(storedPassword)) {
                    ((PasswordEntryListener) _mActivity).onPasswordEntered(entered);
                } else {
                    // The same status GestureSetupFragment sets on its errors, shown together with
                    // a red tip.
                    gesture_view.setStatus(1);
                    GestureSetupFragment.showTip(tv_tip, getString(R.string.gesture_tip_wrong), true);
                }
            }
        });
        GestureSetupFragment.showTip(tv_tip, getString(R.string.gesture_tip_input), false);
    }

    @Override
    public void onClickView(View v) {
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
}
