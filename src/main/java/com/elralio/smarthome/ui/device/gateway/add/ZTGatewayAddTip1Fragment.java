/*
 * Presents the first step of the ZT gateway flow with two choices, wired or wireless. Both open
 * ZTGatewayAddAPFragment; the only thing the choice changes is the isWire flag passed along.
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
 * 添加网关的第一步：网关上电后选择有线或无线连接，然后让手机连上网关的热点（ZTGatewayAddAPFragment），
 * 网关的序列号在那里从网关读出，所以这里不扫码。
 */
public class ZTGatewayAddTip1Fragment extends BaseSupportFragment {
    private TitleView titleView;
    private ImageView iv_tip;
    private TextView tv_step;
    /**
     * The two entry buttons share one click handler, which tells them apart in onClickView by
     * identity.
     */
    private TextView btn_wire, btn_wifi;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_legrand_gateway_add_tip1;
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
        iv_tip = rootView.findViewById(R.id.iv_tip);
        tv_step = rootView.findViewById(R.id.tv_step);
        btn_wire = rootView.findViewById(R.id.btn_wire);
        btn_wire.setOnClickListener(this);
        btn_wifi = rootView.findViewById(R.id.btn_wifi);
        btn_wifi.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        tv_step.setText(R.string.add_device_tip_gateway_zt);
        iv_tip.setImageResource(R.mipmap.image_device_add_gateway);
    }

    @Override
    public void onClickView(View v) {
        // A click on any other view falls through both branches and does nothing.
        if (v == btn_wire) {
            toAPFragment(true);
        } else if (v == btn_wifi) {
            toAPFragment(false);
        }
    }

    /**
     * Builds fresh arguments every time, so a reused ZTGatewayAddAPFragment always sees isAPConfig
     * false and the latest isWire choice. For example, tapping the wireless button puts
     * isWire=false.
     */
    private void toAPFragment(boolean isWire) {
        ZTGatewayAddAPFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ZTGatewayAddAPFragment.class);
        if (fragment == null) {
            fragment = new ZTGatewayAddAPFragment();
        }
        Bundle bundle = new Bundle();
        // isAPConfig is always false on this path; this page never starts the hotspot-settings
        // path.
        bundle.putBoolean("isAPConfig", false);
        bundle.putBoolean("isWire", isWire);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }
}
