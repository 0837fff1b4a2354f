/*
 * Shows and toggles a camera's alarm-defence (arming) state. The switch starts disabled, and the
 * state is loaded from the device info returned for the channel's uuid, which is found by looking
 * up the device serial. A click asks for the inverse of the cached isDefenceOpen. The cache
 * changes only on success; on failure the switch is reset to the cache and the error message is
 * shown.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.calvarex.lechange.business.Business;
import com.calvarex.lechange.business.entity.ChannelInfo;

public class LechangeDefenceConfigFragment extends BaseSupportFragment {
    private TitleView titleView;
    private SwitchCompat switch_defence;
    private String deviceId;
    /**
     * Holds the last confirmed defence state, which each click inverts.
     */
    private boolean isDefenceOpen = false;
    private TextView tv_level;
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_lechange_defence_config;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.defence_config))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        switch_defence = rootView.findViewById(R.id.switch_defence);
        switch_defence.setOnClickListener(this);
        // Enabled only after device info loads successfully; if the channel lookup or the info
        // request fails, the switch stays disabled.
        switch_defence.setEnabled(false);
        tv_level = rootView.findViewById(R.id.tv_level);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        String type = bundle.getString("type");
        ChannelInfo channelInfo = Business.getInstance().getChannelBySn(deviceId);
        if (channelInfo != null) {
            DialogUtil.showLoadingDialog(_mActivity, TAG);
            Business.getInstance().getDeviceInfo(channelInfo.getUuid(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // obj is a Bundle of device fields, and it is read only on the success path.
                    Bundle deviceBundle = (Bundle)msg.obj;
                    if (msg.what == 0) {
                        int alarmStatus = deviceBundle.getInt("alarmStatus");
                        int cloudStatus = deviceBundle.getInt("cloudStatus");
                        boolean canBeUpgrade = deviceBundle.getBoolean("canBeUpgrade");
                        // Any non-zero alarmStatus counts as armed: 1 gives on and 0 gives off.
                        isDefenceOpen = alarmStatus != 0;
                        switch_defence.setEnabled(true);
                        switch_defence.setChecked(isDefenceOpen);
                    } else {
                        // The toast says the defence info could not be fetched; the switch stays
                        // disabled, so no toggle can follow from an unknown state.
                        ToastUtil.show("获取布防信息失败");
                    }

                    DialogUtil.dismissDialog(_mActivity, TAG);
                }
            });
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == switch_defence) {
            ChannelInfo channelInfo = Business.getInstance().getChannelBySn(deviceId);
            if (channelInfo != null) {
                DialogUtil.showLoadingDialog(_mActivity, TAG);
                // The switch has already flipped visually. The request asks for !isDefenceOpen,
                // and on failure setChecked(isDefenceOpen) turns the switch back.
                Business.getInstance().modifyAlarmStatus(!isDefenceOpen, channelInfo.getUuid(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Business.RetObject retObject = (Business.RetObject)msg.obj;
                        if (msg.what == 0) {
                            isDefenceOpen = !isDefenceOpen;
                        } else {
                            switch_defence.setChecked(isDefenceOpen);
                            ToastUtil.show(retObject.mMsg);
                        }
                        
                        DialogUtil.dismissDialog(_mActivity, TAG);
                    }
                });
            }
        }
    }
}
