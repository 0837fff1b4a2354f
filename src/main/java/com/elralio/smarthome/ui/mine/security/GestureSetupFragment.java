/*
 * Runs a two-step set-up of the gesture password. Each completed drawing goes to onGestureDrawn,
 * which keeps it as the first drawing, saves it once it is repeated, or starts over. A saved
 * password is written through Preference and announced with a GesturePasswordEvent, and then the
 * activity ends.
 */
package com.elralio.smarthome.ui.mine.security;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.support.event.GesturePasswordEvent;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.GesturePasswordView;
import com.elralio.smarthome.support.view.TitleView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Sets a new gesture password: drawn once (at least MIN_POINTS points), then drawn again the same
 * way; a second drawing that differs starts over. Argument "mode" 2 changes an existing password
 * (the activity opens it after the old one was checked).
 */
public class GestureSetupFragment extends BackHandlerFragment {
    /**
     * Also passed to the draw and too-short tip strings as their format argument.
     */
    static final int MIN_POINTS = 4;
    private static final int MODE_CHANGE = 2;

    private TitleView titleView;
    private TextView tv_tip;
    private GesturePasswordView gesture_view;

    /**
     * MODE_CHANGE, or 0 when there are no arguments; it picks the title and whether the event says
     * create or update.
     */
    private int mode;
    /**
     * The first drawing, waiting for its confirmation; null while none is drawn.
     */
    private String firstPassword;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_gesture_password;
    }

    @Override
    public void initView() {
        mode = getArguments() != null ? getArguments().getInt("mode") : 0;
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(mode == MODE_CHANGE ? R.string.gesture_password_change : R.string.gesture_password_setup))
                .enableBack(_mActivity);
        tv_tip = rootView.findViewById(R.id.tv_tip);
        gesture_view = rootView.findViewById(R.id.gesture_view);
        gesture_view.setOnPasswordInputListener(new GesturePasswordView.PasswordInputListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(ArrayList<Integer> password) {
                onGestureDrawn();
            }
        });
        showTip(getString(R.string.gesture_tip_draw, MIN_POINTS), false);
    }

    /**
     * Runs once per completed drawing; whether firstPassword is set decides which step applies.
     */
    private void onGestureDrawn() {
        String password = gesture_view.getPasswordString();
        if (firstPassword == null) {
            // Only the first drawing is length-checked. For example, 3 points are refused and
            // firstPassword stays null, while 5 points are kept as the first drawing.
            if (gesture_view.getPassword().size() < MIN_POINTS) {
                gesture_view.setStatus(1);
                showTip(getString(R.string.gesture_tip_too_short, MIN_POINTS), true);
                return;
            }
            firstPassword = password;
            // Clears the pattern so the confirmation starts blank.
            gesture_view.reset();
            showTip(getString(R.string.gesture_tip_draw_again), false);
        } else if (firstPassword.equals(password)) {
            // Saved only after two equal drawings.
            Preference.getPreferences().saveGesturePassword(password);
            // Mode 2 posts ACTION_UPDATE; any other mode posts ACTION_CREATE.
            EventBus.getDefault().post(new GesturePasswordEvent(mode == MODE_CHANGE
                    ? GesturePasswordEvent.ACTION_UPDATE : GesturePasswordEvent.ACTION_CREATE));
            ToastUtil.show(R.string.gesture_set_success);
            // Closes the whole activity, not just this fragment.
            _mActivity.finish();
        } else {
            // Dropping the first drawing means the next drawing counts as a new first one and is
            // length-checked again.
            firstPassword = null;
            gesture_view.setStatus(1);
            showTip(getString(R.string.gesture_tip_mismatch), true);
        }
    }

    private void showTip(String tip, boolean error) {
        showTip(tv_tip, tip, error);
    }

    /**
     * Shared with GestureLockFragment: the tip above the pattern, red for an error.
     */
    static void showTip(TextView tv_tip, String tip, boolean error) {
        tv_tip.setText(tip);
        tv_tip.setTextColor(ContextCompat.getColor(tv_tip.getContext(), error ? R.color.gesture_tip_error : R.color.gesture_tip_normal));
    }

    @Override
    public void onClickView(View v) {
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
}
