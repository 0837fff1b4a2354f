package com.elralio.smarthome.ui.device.remotecontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.remotecontrol.data.RCDataMapTv;

/**
 * 电视遥控器数字键盘
 * <p>
 * Shown over RCTVDetailActivity with the TV's "deviceId" and "type" as arguments. Each number key
 * (tagged "btn_num_0" .. "btn_num_9") sends its TV action; back closes the panel.
 */
public class RCTVNumberPanelFragment extends BaseSupportFragment {
    private TitleView titleView;
    private String deviceId;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_rc_tv_number_panel;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.rc_tv_number_panel)).enableBack(this);

        // The panel holds only the number keys; the other keys of the map find no button here.
        for (String action : RCDataMapTv.dataMap.keySet()) {
            ImageView button = rootView.findViewWithTag("btn_" + action);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            deviceId = args.getString("deviceId");
        }
    }

    @Override
    public void onClickView(View v) {
        if (v.getTag() instanceof String) {
            // strip the "btn_" prefix
            String action = ((String) v.getTag()).substring(4);
            if (PublishHelper.publishRequest(RemoteControlCmdHelper.createTvCommonAction(deviceId, action))) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    }
}
