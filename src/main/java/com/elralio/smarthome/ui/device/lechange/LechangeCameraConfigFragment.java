/*
 * Shows two camera settings, the breathing light and image reverse, as switches that stay disabled
 * until the camera's current state has been read through the Business singleton. Each request
 * reports back through a Handler Message, where what == 0 means success and obj carries the
 * result. On click the fragment asks for the opposite of its cached state. On success it flips the
 * cache; on failure it sets the switch back to the cache and shows the returned message.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.calvarex.lechange.business.Business;
import com.calvarex.lechange.business.entity.ChannelInfo;

public class LechangeCameraConfigFragment extends BaseSupportFragment {
    private TitleView titleView;
    private SwitchCompat switch_light, switch_reverse;
    private String deviceId;
    /**
     * These cached device states are the values each click inverts; they change only after a
     * successful set call.
     */
    private boolean isLightOn = false, isReverseOn = false;
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_lechange_camera_config;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title("摄像机设置")
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        switch_light = rootView.findViewById(R.id.switch_light);
        switch_light.setOnClickListener(this);
        // Disabled until the status query succeeds, so the user cannot toggle from an unknown
        // state. A failed query leaves it disabled.
        switch_light.setEnabled(false);
        switch_reverse = rootView.findViewById(R.id.switch_reverse);
        switch_reverse.setOnClickListener(this);
        switch_reverse.setEnabled(false);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        String type = bundle.getString("type");
        // The no-argument Handler binds to the calling thread's looper, here the UI thread, so the
        // callback can touch views directly.
        Business.getInstance().getBreathingLightStatus(deviceId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String lightStatus = (String)msg.obj;
                    if (lightStatus != null) {
                        lightStatus = lightStatus.toLowerCase();
                    }

                    // The status is lowercased first, so "ON" and "on" both count as on. Any other
                    // value, or null, counts as off.
                    isLightOn = TextUtils.equals("on", lightStatus);
                    switch_light.setEnabled(true);
                    switch_light.setChecked(isLightOn);
                }
            }
        });
        // The reverse query needs the channel index from the cached channel info. Without that
        // info no query is made and the reverse switch stays disabled.
        ChannelInfo channelInfo = Business.getInstance().getChannelBySn(deviceId);
        if (channelInfo != null) {
            Business.getInstance().getCameraReverseStatus(deviceId, String.valueOf(channelInfo.getIndex()), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        String reverseStatue = (String)msg.obj;
                        if (reverseStatue != null) {
                            reverseStatue = reverseStatue.toLowerCase();
                        }

                        // Only "reverse" counts as on; for example, "normal" leaves the switch
                        // off.
                        isReverseOn = TextUtils.equals("reverse", reverseStatue);
                        switch_reverse.setEnabled(true);
                        switch_reverse.setChecked(isReverseOn);
                    }
                }
            });
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == switch_light) {
            DialogUtil.showLoadingDialog(_mActivity, TAG);
            // By the time the click arrives the switch has already toggled itself. The request
            // asks for !isLightOn, and the failure branch's setChecked(isLightOn) undoes the
            // visual toggle.
            Business.getInstance().setBreathingLightStatus(deviceId, !isLightOn, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Business.RetObject retObject = (Business.RetObject)msg.obj;
                    if (msg.what == 0) {
                        isLightOn = !isLightOn;
                    } else {
                        switch_light.setChecked(isLightOn);
                        ToastUtil.show(retObject.mMsg);
                    }

                    // The loading dialog, keyed by TAG, is dismissed on both outcomes.
                    DialogUtil.dismissDialog(_mActivity, TAG);
                }
            });
        } else if (view == switch_reverse) {
            // Channel info is looked up again at click time. If it is missing, no request is sent
            // and no loading dialog is shown.
            ChannelInfo channelInfo = Business.getInstance().getChannelBySn(deviceId);
            if (channelInfo != null) {

                DialogUtil.showLoadingDialog(_mActivity, TAG);
                Business.getInstance().setCameraReverseStatus(deviceId, String.valueOf(channelInfo.getIndex()), !isReverseOn, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Business.RetObject retObject = (Business.RetObject)msg.obj;
                        if (msg.what == 0) {
                            isReverseOn = !isReverseOn;
                        } else {
                            switch_reverse.setChecked(isReverseOn);
                            ToastUtil.show(retObject.mMsg);
                        }

                        DialogUtil.dismissDialog(_mActivity, TAG);
                    }
                });
            }
        }
    }
}
