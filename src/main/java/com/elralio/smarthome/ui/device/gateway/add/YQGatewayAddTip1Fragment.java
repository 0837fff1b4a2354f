/*
 * Shows one instruction screen for adding a gateway, with a fixed step text and picture set in
 * initData. On Next it opens YQGatewayAddWaitingFragment, which carries the rest of the flow;
 * nothing is entered or checked here.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

/**
 * 添加网关的第一步：提示网关上电并连接路由器，下一步扫描网关上的二维码
 */
public class YQGatewayAddTip1Fragment extends BaseSupportFragment {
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
        tv_step.setText(R.string.add_device_tip_gateway);
        // Text and image are set here rather than in the layout, so initView must already have
        // found tv_step and iv_tip.
        iv_tip.setImageResource(R.mipmap.image_device_add_gateway);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // The waiting page scans the gateway's QR code at once and binds it.
            YQGatewayAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(YQGatewayAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new YQGatewayAddWaitingFragment();
            }
            fragment.setArguments(new Bundle());
            start(fragment, SINGLETASK);
        }
    }
}
