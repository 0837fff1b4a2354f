/*
 * Leads the first step of adding a Legrand gateway. A button sets isWire and starts the QR
 * scanner. The scanned text, after a length check, becomes the device id for the server's bind
 * check. When the gateway is free, or the user chooses to continue, onCheckPass opens the wired
 * waiting step or the hotspot step. isWire must be set before the scan because it is read only
 * after the asynchronous check returns.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;

/**
 * 添加罗格朗网关的第一步：选择有线或WiFi连接后扫描网关二维码并检查绑定状态。有线连接直接等待网关上线并绑定，
 * WiFi连接先让手机连上网关的热点进行配网。
 */
public class LegrandGatewayAddTip1Fragment extends BaseSupportFragment {
    /**
     * The tag that pairs showLoadingDialog with the dismissDialog calls in both callbacks.
     */
    private static final String GET_DATA = "get_data";
    /**
     * The request code that marks the scanner result; results with any other code are ignored.
     */
    private static final int REQUEST_QR = 2;

    private TitleView titleView;
    private ImageView iv_tip;
    private TextView tv_step;
    private TextView btn_wire, btn_wifi;

    /**
     * Set by the button pressed before scanning; picks the route after the bind check.
     */
    private boolean isWire = false;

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
        // The page text and image are set here, once the views from initView exist.
        tv_step.setText(R.string.add_device_tip_gateway_wire_or_wifi);
        iv_tip.setImageResource(R.mipmap.image_device_add_gateway);
    }

    @Override
    public void onClickView(View v) {
        // Both buttons start the same scan; isWire alone decides the route taken afterwards.
        if (v == btn_wire) {
            isWire = true;
            startScanDeviceId();
        } else if (v == btn_wifi) {
            isWire = false;
            startScanDeviceId();
        }
    }

    private void startScanDeviceId() {
        startActivityForResult(new Intent(_mActivity, QRCodeActivity.class), REQUEST_QR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan leaves the user on this page to choose again.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR && data != null) {
            // The whole scanned text is used as the device id and is not split or trimmed.
            String content = data.getStringExtra("content");
            // The gateway's hotspot is named after the id from its seventh character on.
            if (content == null || content.length() <= 6) {
                // A null result or a code of six characters or fewer is rejected before any server
                // call.
                ToastUtil.show("二维码无法识别");
                return;
            }
            checkDeviceBindStatus(content);
        }
    }

    private void checkDeviceBindStatus(final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The gateway counts as bound only when the uid is non-empty and the flag is 1.
                // Any other answer, including an empty uid, goes straight to onCheckPass.
                if (!TextUtils.isEmpty(bean.uid) && bean.flag == 1) {
                    // A gateway already bound to this account cannot be added again; the notice's
                    // button finishes the add activity.
                    if (Preference.getPreferences().getUserID().equals(bean.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device),
                                getString(R.string.i_know), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        _mActivity.finish();
                                    }
                                });
                    } else {
                        // Bound to another account: unlike the Ezviz step, the user may continue
                        // anyway, which runs onCheckPass with the same id. Cancel only closes the
                        // dialog.
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), bean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        onCheckPass(deviceId);
                                    }
                                })
                                .activeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    onCheckPass(deviceId);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // The loading dialog is closed and the server message shown; the user stays here
                // and can scan again.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void onCheckPass(String deviceId) {
        // isWire still holds the value set by the button pressed before this scan, because nothing
        // changes it during the check.
        if (isWire) {
            // A wired gateway is on the network already: wait for it to reach the cloud and bind it.
            ZTGatewayAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ZTGatewayAddWaitingFragment.class);
            // An instance the activity already holds is reused, and setArguments below replaces
            // its old id.
            if (fragment == null) {
                fragment = new ZTGatewayAddWaitingFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            // The waiting fragment receives isWire true. The hotspot branch sends only the id.
            bundle.putBoolean("isWire", true);
            fragment.setArguments(bundle);
            start(fragment, SINGLETASK);
        } else {
            // The Wi-Fi route goes first to the hotspot page, where the phone joins the gateway's
            // own network.
            LegrandGatewayAddAPFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(LegrandGatewayAddAPFragment.class);
            if (fragment == null) {
                fragment = new LegrandGatewayAddAPFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            fragment.setArguments(bundle);
            // SINGLETASK brings an existing instance to the top instead of adding a second copy to
            // the stack.
            start(fragment, SINGLETASK);
        }
    }
}
