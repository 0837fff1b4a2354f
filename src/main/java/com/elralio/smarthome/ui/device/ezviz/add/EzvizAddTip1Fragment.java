/*
 * Leads the first step of adding an Ezviz camera. A button sets isWire and starts the QR scanner.
 * onActivityResult passes the scan text to parseCode, which stores the serial number, verify code
 * and model in fields. The bind check then either stops the flow with a dialog or calls
 * onCheckPass. onCheckPass puts the fields and isWire into a bundle for the next fragment. The
 * fields are read only after a successful parse, so the order of these calls matters.
 */
package com.elralio.smarthome.ui.device.ezviz.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
 * First step of adding an Ezviz camera. The user picks wired or Wi-Fi and scans the QR code on the
 * camera; the server checks whether it is already bound. A free camera goes to the waiting screen
 * (wired) or the Wi-Fi step EzvizAddTip2Fragment, with deviceId, securityCode, ezviz_type and
 * isWire.
 */
public class EzvizAddTip1Fragment extends BaseSupportFragment {

    /**
     * The request code that marks the scanner result in onActivityResult.
     */
    private final static int REQUEST_QR = 2;
    /**
     * The tag shared by showLoadingDialog and dismissDialog, so the same loading dialog is closed
     * on both success and failure.
     */
    private final static String GET_DATA = "get_data";

    private TitleView titleView;
    private TextView tv_step;
    private TextView btn_wire, btn_wifi;

    /**
     * Set by the button pressed before scanning. It decides which fragment onCheckPass opens and
     * is passed on in the bundle.
     */
    private boolean isWire = false;
    private String deviceId;
    private String securityCode;
    private String ezvizType;

    @Override
    public int getLayoutResID() {
        // Reuses the gateway page's layout, which has the title, step text and the wire and Wi-Fi
        // buttons this fragment looks up.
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
        tv_step = rootView.findViewById(R.id.tv_step);
        tv_step.setText(R.string.addcam_ezviz_tip);
        btn_wire = rootView.findViewById(R.id.btn_wire);
        btn_wire.setOnClickListener(this);
        btn_wifi = rootView.findViewById(R.id.btn_wifi);
        btn_wifi.setOnClickListener(this);
    }

    @Override
    public void onClickView(View v) {
        // Both buttons start the same scan; the only difference is the route taken after the bind
        // check.
        if (v == btn_wire) {
            isWire = true;
            startScanDeviceId();
        } else if (v == btn_wifi) {
            isWire = false;
            startScanDeviceId();
        }
    }

    private void startScanDeviceId() {
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty scan leaves the user on this page. A result for any other request
        // code goes back a page.
        if (requestCode == REQUEST_QR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                parseCode(data.getStringExtra("content"));
            }
            return;
        }
        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
    }

    /**
     * An Ezviz QR code holds one value a line: the site, the serial number, the verify code and
     * the model, e.g. "ys7.com\r\nD12345678\r\nABCDEF\r\nCS-C6CN". Without a serial number and a
     * verify code it cannot be read.
     */
    private void parseCode(String code) {
        if (code != null) {
            // The text is split on CRLF, a lone CR or a lone LF, so codes from any of these line
            // endings parse the same way. Trimming first removes a trailing newline that would
            // otherwise add an empty line.
            String[] lines = code.trim().split("\\r\\n|\\r|\\n");
            // lines[0], the site, is not checked. A code with only two lines, or with a blank
            // serial number or verify code, ends at the toast.
            if (lines.length >= 3 && !TextUtils.isEmpty(lines[1].trim()) && !TextUtils.isEmpty(lines[2].trim())) {
                deviceId = lines[1].trim();
                securityCode = lines[2].trim();
                // The model is optional. With exactly three lines, ezvizType stays null and the
                // bundle carries a null ezviz_type.
                ezvizType = lines.length > 3 ? lines[3].trim() : null;
                checkDeviceBindStatus(deviceId);
                return;
            }
        }
        ToastUtil.show("二维码无法识别");
    }

    private void checkDeviceBindStatus(final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The camera counts as bound only when the uid is non-empty and the flag is 1. Any
                // other answer lets the flow continue.
                if (!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1) {
                    // Bound to this account: the only button finishes the whole add activity.
                    if (Preference.getPreferences().getUserID().equals(checkBindBean.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null,
                                getString(R.string.you_have_bind_the_device), getString(R.string.i_know),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        _mActivity.finish();
                                    }
                                });
                    } else {
                        // Bound to another account: the dialog shows the masked phone number and
                        // offers only cancel, so the flow stops on this page.
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound_tip2),
                                checkBindBean.getAnonymousPhone()))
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
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The loading dialog is closed before the error is shown, and the user can scan
                // again.
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * The id comes in as a parameter, while the verify code and model come from the fields
     * parseCode set for the same scan.
     */
    private void onCheckPass(String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("securityCode", securityCode);
        bundle.putString("ezviz_type", ezvizType);
        bundle.putBoolean("isWire", isWire);
        if (isWire) {
            // An instance already in the activity is reused and given the new arguments; otherwise
            // a new one is created.
            EzvizAddWaitingFragment waitingFragment = ((BaseSupportActivity) _mActivity).findFragment(EzvizAddWaitingFragment.class);
            if (waitingFragment == null) waitingFragment = new EzvizAddWaitingFragment();
            waitingFragment.setArguments(bundle);
            // SINGLETASK brings an existing instance to the top instead of stacking a second one.
            start(waitingFragment, SINGLETASK);
        } else {
            EzvizAddTip2Fragment wifiFragment = ((BaseSupportActivity) _mActivity).findFragment(EzvizAddTip2Fragment.class);
            if (wifiFragment == null) wifiFragment = new EzvizAddTip2Fragment();
            wifiFragment.setArguments(bundle);
            start(wifiFragment, SINGLETASK);
        }
    }
}
