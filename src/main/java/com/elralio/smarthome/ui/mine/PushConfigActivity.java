/*
 * Shows and edits the user's push-notification settings: one master switch and one switch per
 * device category in TYPE_KEY. initView finds the views, keeps every switch disabled, and calls
 * getPushInfo, which sends two separate requests whose callbacks fill isNotificationEnable and
 * typeNotificationEnable and then enable the switches. Each switch click sends the negated stored
 * flag to PushApiUnit. The stored flag changes only on success, and on failure the switch is set
 * back to it. The master flag also decides whether layout_detail, which holds the category
 * switches, is shown.
 */
package com.elralio.smarthome.ui.mine;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class PushConfigActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";

    /**
     * Product-type keys sent to the server and matched against its replies. A key's index is the
     * suffix in the layout's switch tag and also the index into switch_type and
     * typeNotificationEnable, so the order and length must match the layout.
     */
    private static final String[] TYPE_KEY = {"powerSwitch", "curtain", "lock", "security", "socket", "camera", "ENVMonitor"};

    private TitleView titleView;

    private SwitchCompat switch_notification;
    private View layout_detail;
    private SwitchCompat[] switch_type = new SwitchCompat[TYPE_KEY.length];

    /**
     * Starts true, so if the server returns no entries the master switch shows as on.
     */
    private boolean isNotificationEnable = true;
    /**
     * Java starts every element as false; a value changes only from server data or after a
     * successful write.
     */
    private boolean[] typeNotificationEnable = new boolean[TYPE_KEY.length];

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.push_config)).enableBack(this);
        layout_detail = findViewById(R.id.layout_detail);
        switch_notification = findViewById(R.id.switch_notification);
        switch_notification.setOnClickListener(this);
        switch_notification.setEnabled(false);
        for (int i = 0; i < TYPE_KEY.length; i ++) {
            // Each switch is found by its layout tag before that tag is replaced below with the
            // Integer index that the click listener casts back to int; swapping these two steps
            // would break the lookup.
            switch_type[i] = layout_detail.findViewWithTag("switch_type" + i);
            switch_type[i].setOnClickListener(typeSwitchOnClickListener);
            // Disabled until server values arrive, so no write can be sent from the placeholder
            // state.
            switch_type[i].setEnabled(false);
            switch_type[i].setTag(i);
        }
        getPushInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    private View.OnClickListener typeSwitchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // By the time this runs the switch has already toggled its own checked state, so the
            // request asks for the opposite of the stored flag. The value 1 is passed here and to
            // getTypePushInfo, so writes go to the same settings that are read.
            final int p = (int)v.getTag();
            DialogUtil.showLoadingDialog(PushConfigActivity.this, GET_DATA);
            PushApiUnit.getInstance().setTypePushInfo(TYPE_KEY[p], !typeNotificationEnable[p], 1, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    typeNotificationEnable[p] = !typeNotificationEnable[p];
                    DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
                }

                @Override
                public void onFail(int code, String msg) {
                    // Rolls the visual toggle back to the last confirmed value.
                    switch_type[p].setChecked(typeNotificationEnable[p]);
                    DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    };
    
    @Override
    public void onClickView(View v) {
        if (v == switch_notification) {
            DialogUtil.showLoadingDialog(this, GET_DATA);
            PushApiUnit.getInstance().setUserPushInfo(!isNotificationEnable, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    isNotificationEnable = !isNotificationEnable;
                    // Hiding layout_detail while push is off also hides every category switch.
                    layout_detail.setVisibility(isNotificationEnable ?View.VISIBLE: View.GONE);
                    DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
                }

                @Override
                public void onFail(int code, String msg) {
                    switch_notification.setChecked(isNotificationEnable);
                    DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    }




    private void getPushInfo() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // Both requests start at once and may finish in either order. Only this one dismisses the
        // loading dialog, and if the second one fails its switches stay disabled.
        PushApiUnit.getInstance().getUserPushInfo(new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo bean) {
                switch_notification.setEnabled(true);
                if (bean.pushInfos != null && bean.pushInfos.size() > 0) {
                    // Only the first entry is read: a pushFlag of 0 means off and any other value
                    // means on. With no entries the current value, true by default, is kept.
                    isNotificationEnable = bean.pushInfos.get(0).pushFlag != 0;
                }
                switch_notification.setChecked(isNotificationEnable);
                layout_detail.setVisibility(isNotificationEnable? View.VISIBLE: View.GONE);
                DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(PushConfigActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
        PushApiUnit.getInstance().getTypePushInfo(1, new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo bean) {
                if (bean.pushInfos != null && bean.pushInfos.size() > 0) {
                    // Indexes the entries by productType, so with duplicate types the later entry
                    // wins. If the list is null or empty this whole block is skipped and the
                    // switches stay disabled.
                    Map<String, UserPushInfo.UserPushInfoBean> temp = new HashMap<>();
                    for (UserPushInfo.UserPushInfoBean u: bean.pushInfos) {
                        temp.put(u.productType, u);
                    }
                    for (int i=0; i<TYPE_KEY.length;i++) {
                        String key = TYPE_KEY[i];
                        switch_type[i].setEnabled(true);
                        // Example: a list holding only lock with pushFlag 0 leaves index 2
                        // unchecked and every other type checked, because missing keys default to
                        // true. A key that is present but mapped to null keeps its previous flag.
                        if (temp.containsKey(key)) {
                            UserPushInfo.UserPushInfoBean type = temp.get(key);
                            if (type != null) {
                                typeNotificationEnable[i] = type.pushFlag != 0;
                            }
                        } else {
                            // 没有找到返回默认值
                            typeNotificationEnable[i] = true;
                        }
                        switch_type[i].setEnabled(true);
                        switch_type[i].setChecked(typeNotificationEnable[i]);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }
    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_push_config;
    }
}
