/*
 * Edits per-category SMS notification settings, with one switch for each key in TYPE_KEY. It uses
 * the same push API as PushConfigActivity but passes the value 2 in both the read and the write.
 * There is no master switch, layout_detail is never hidden, and onClickView does nothing because
 * each switch uses typeSwitchOnClickListener. initView disables the switches and calls
 * getPushInfo, whose single request fills typeNotificationEnable and enables them. A click then
 * writes the negated stored flag, which is kept on success, while the switch is reset on failure.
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

public class SmsPushConfigActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";

    /**
     * The order and length must match the layout tags starting at switch_type0, since one index
     * links the tag, the switch array and the flag array.
     */
    private static final String[] TYPE_KEY = {"powerSwitch", "curtain", "lock", "security", "socket", "camera", "ENVMonitor"};

    private TitleView titleView;

    private View layout_detail;
    private SwitchCompat[] switch_type = new SwitchCompat[TYPE_KEY.length];

    private boolean[] typeNotificationEnable = new boolean[TYPE_KEY.length];

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.sms_config)).enableBack(this);
        layout_detail = findViewById(R.id.layout_detail);
        for (int i = 0; i < TYPE_KEY.length; i ++) {
            // The switch is found by its layout tag first; that tag is then replaced by the
            // Integer index that the click listener reads back.
            switch_type[i] = layout_detail.findViewWithTag("switch_type" + i);
            switch_type[i].setOnClickListener(typeSwitchOnClickListener);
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
            // The switch has already flipped itself, so the request carries the opposite of the
            // stored flag, and the flag follows only after success.
            final int p = (int)v.getTag();
            DialogUtil.showLoadingDialog(SmsPushConfigActivity.this, GET_DATA);
            PushApiUnit.getInstance().setTypePushInfo(TYPE_KEY[p], !typeNotificationEnable[p], 2, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    typeNotificationEnable[p] = !typeNotificationEnable[p];
                    DialogUtil.dismissDialog(SmsPushConfigActivity.this, GET_DATA);
                }

                @Override
                public void onFail(int code, String msg) {
                    // On failure the switch goes back to the last confirmed value.
                    switch_type[p].setChecked(typeNotificationEnable[p]);
                    DialogUtil.dismissDialog(SmsPushConfigActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    };
    
    /**
     * No view here is given this activity through setOnClickListener; the category switches have
     * their own listener.
     */
    @Override
    public void onClickView(View v) {

    }
    



    private void getPushInfo() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        PushApiUnit.getInstance().getTypePushInfo(2, new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo bean) {
                // The dialog is dismissed before parsing, on both success and failure, since this
                // is the only request on this screen.
                DialogUtil.dismissDialog(SmsPushConfigActivity.this, GET_DATA);
                // With a null or empty list every switch stays disabled and unchecked. Otherwise
                // the entries are indexed by productType, and a later duplicate wins.
                if (bean.pushInfos != null && bean.pushInfos.size() > 0) {
                    Map<String, UserPushInfo.UserPushInfoBean> temp = new HashMap<>();
                    for (UserPushInfo.UserPushInfoBean u: bean.pushInfos) {
                        temp.put(u.productType, u);
                    }
                    for (int i=0; i<TYPE_KEY.length;i++) {
                        String key = TYPE_KEY[i];
                        switch_type[i].setEnabled(true);
                        // Example: curtain with pushFlag 1 and lock with pushFlag 0 give curtain
                        // checked, lock unchecked and every other type checked by default. A key
                        // that is present but mapped to null keeps its previous flag, which is
                        // false at first.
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
                DialogUtil.dismissDialog(SmsPushConfigActivity.this, GET_DATA);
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
        return R.layout.activity_sms_push_config;
    }
}
