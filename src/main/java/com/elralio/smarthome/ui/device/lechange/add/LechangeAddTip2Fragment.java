/*
 * Shows the second hint in the add flow. The reset and indicator text and image are picked by the
 * activity's "type" extra, and the title switches to Wi-Fi setup when "isWifiConfig" is set. On
 * Next it hands its own arguments to the waiting fragment. Beyond its views it keeps no state, so
 * whatever the previous screen put in its arguments travels on unchanged.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class LechangeAddTip2Fragment extends BaseSupportFragment {

    private TitleView titleView;

    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_step = rootView.findViewById(R.id.tv_step);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // initView has already run and set the add-device title, so the "isWifiConfig" extra can
        // replace it here with the Wi-Fi setting title.
        if (_mActivity.getIntent().getBooleanExtra("isWifiConfig", false))
            titleView.title(getString(R.string.wifi_setting));
        String type = _mActivity.getIntent().getStringExtra("type");
        if ("CM_DH".equals(type)){
            tv_step.setText("请确认设备绿灯闪烁\n如果未见设备绿灯闪烁，可长按设备摄像头下方复位按键10秒，至设备重启恢复默认");
            iv_tip.setImageResource(R.mipmap.image_device_add_cm_dh_2);
        }else if ("CM_DH7".equals(type)){
            tv_step.setText("请确认设备绿灯闪烁\n如果未见设备绿灯闪烁，可长按设备背面reset键10秒");
            iv_tip.setImageResource(R.mipmap.image_device_add_cm_dh7_1);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            LechangeAddWaitingFragment waitingFragment = ((BaseSupportActivity) _mActivity).findFragment(LechangeAddWaitingFragment.class);
            if (waitingFragment == null) waitingFragment = new LechangeAddWaitingFragment();
            // The arguments are copied into a new Bundle rather than passed on, so the waiting
            // fragment owns its own Bundle. An instance already in the activity is reused and
            // started in SINGLETASK mode.
            Bundle bundle = new Bundle(this.getArguments());
            waitingFragment.setArguments(bundle);
            start(waitingFragment, SINGLETASK);
        }
    }
}
