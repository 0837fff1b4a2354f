/*
 * Shows the signed-in account in a header and turns a tap on the header or on any entry row into
 * the matching activity. initView finds every view and registers the fragment itself as their
 * click listener, so all taps arrive in onClickView, which compares the tapped view by identity.
 * The header is filled by showUserInfo when the data is first set up, and again whenever an
 * AccountEvent with action 1 arrives on the main thread. Each fill reads the login flag and the
 * account JSON from Preference afresh.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.guard.FamilyGuardActivity;
import com.elralio.smarthome.ui.home.HomeWidgetConfigActivity;
import com.elralio.smarthome.ui.home.HotDevicesConfigActivity;
import com.elralio.smarthome.ui.home.HotScenesConfigActivity;
import com.elralio.smarthome.ui.mine.CommunityActivity;
import com.elralio.smarthome.ui.mine.FeedbackActivity;
import com.elralio.smarthome.ui.mine.SettingsActivity;
import com.elralio.smarthome.ui.mine.UserInfoActivity;
import com.elralio.smarthome.ui.mine.security.SetupGesturePasswordActivity;
import com.elralio.smarthome.ui.share.ShareActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的：the account (avatar, nickname and phone from the stored account information; a tap edits
 * it) and the entries to family guard, sharing, the home page's widgets, the community, the
 * gesture password, feedback and the settings.
 */
public class MineFragment extends BaseSupportFragment {

    /**
     * The header opens UserInfoActivity, and it is the view handed to the base class as the
     * fullscreen padding layout.
     */
    private View layout_user;
    private ImageView iv_avatar;
    private TextView tv_nickname;
    private TextView tv_phone;
    /**
     * Entry rows; each one maps to exactly one activity in onClickView.
     */
    private View item_family_guard;
    private View item_share;
    private View item_home_widget;
    private View item_hot_devices;
    private View item_hot_scenes;
    private View item_community;
    private View item_gesture_password;
    private View item_feedback;
    private View item_settings;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_mine;
    }

    @Override
    public boolean isStatusBarThemeDark() {
        return false;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return layout_user;
    }

    @Override
    public void initView() {
        layout_user = rootView.findViewById(R.id.layout_user);
        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        tv_nickname = rootView.findViewById(R.id.tv_nickname);
        tv_phone = rootView.findViewById(R.id.tv_phone);
        item_family_guard = rootView.findViewById(R.id.item_family_guard);
        item_share = rootView.findViewById(R.id.item_share);
        item_home_widget = rootView.findViewById(R.id.item_home_widget);
        item_hot_devices = rootView.findViewById(R.id.item_hot_devices);
        item_hot_scenes = rootView.findViewById(R.id.item_hot_scenes);
        item_community = rootView.findViewById(R.id.item_community);
        item_gesture_password = rootView.findViewById(R.id.item_gesture_password);
        item_feedback = rootView.findViewById(R.id.item_feedback);
        item_settings = rootView.findViewById(R.id.item_settings);
        // All ten views share one listener, the fragment. A view added to the layout but left out
        // of this array gets no click handling. One added here without a branch in onClickView
        // does nothing when tapped.
        View[] clickable = {layout_user, item_family_guard, item_share, item_home_widget, item_hot_devices,
                item_hot_scenes, item_community, item_gesture_password, item_feedback, item_settings};
        for (View view : clickable) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The first fill; later refreshes come only through onEvent.
        showUserInfo();
    }

    @Override
    public void onClickView(View v) {
        // Stays null for any view not matched below, so such a click starts nothing.
        Class<?> screen = null;
        // The comparison is by reference against the fields set in initView. For example, a tap on
        // item_share sets screen to ShareActivity, and the step below starts it with no extras.
        if (v == layout_user) {
            screen = UserInfoActivity.class;
        } else if (v == item_family_guard) {
            screen = FamilyGuardActivity.class;
        } else if (v == item_share) {
            screen = ShareActivity.class;
        } else if (v == item_home_widget) {
            screen = HomeWidgetConfigActivity.class;
        } else if (v == item_hot_devices) {
            screen = HotDevicesConfigActivity.class;
        } else if (v == item_hot_scenes) {
            screen = HotScenesConfigActivity.class;
        } else if (v == item_community) {
            screen = CommunityActivity.class;
        } else if (v == item_gesture_password) {
            screen = SetupGesturePasswordActivity.class;
        } else if (v == item_feedback) {
            screen = FeedbackActivity.class;
        } else if (v == item_settings) {
            screen = SettingsActivity.class;
        }
        if (screen != null) {
            startActivity(new Intent(_mActivity, screen));
        }
    }

    /**
     * Delivered on the main thread, so the views can be touched directly; actions other than 1 are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
        if (event.action == 1) {
            showUserInfo();
        }
    }

    /**
     * Drawn from the stored account JSON; without a login or with nothing stored the views stay
     * as they are. An empty nickname shows the phone number in its place.
     */
    private void showUserInfo() {
        // Without a login, the views keep whatever the layout or an earlier call put there.
        if (!Preference.getPreferences().isLogin()) {
            return;
        }
        UserBean userBean = null;
        // A parse failure is printed and then treated like a missing account, leaving the views
        // unchanged.
        try {
            userBean = JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (userBean == null) {
            return;
        }
        // The nickname falls back to the phone: with nick empty or null, both text views show
        // userBean.phone.
        tv_nickname.setText(TextUtils.isEmpty(userBean.nick) ? userBean.phone : userBean.nick);
        tv_phone.setText(userBean.phone);
        // Avatar loading is left to GlideUtil, with the activity as its context.
        GlideUtil.loadAvatar(_mActivity, userBean.avatar, iv_avatar);
    }
}
