/*
 * Runs the first step of adding a camera. It shows a power-on hint chosen by the activity's "type"
 * extra, lets the user pick wired or Wi-Fi setup, and then opens a QR scanner. The scan comes back
 * through onActivityResult, where parseCode turns it into JSON to get a serial and a security
 * code. checkDeviceBindStatus then checks the serial against the app server's bind records. Only
 * when no user holds the device does onCheckPass open the next screen, passing deviceId,
 * securityCode and isWire: the waiting fragment for wired setup, the Wi-Fi fragment otherwise.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import com.calvarex.lechange.business.Business;

public class LechangeAddTip1Fragment extends BaseSupportFragment {

    /**
     * Request code that lets onActivityResult tell the scanner's reply apart from any other result
     * delivered to this fragment.
     */
    private final static int REQUEST_QR = 2;
    /**
     * Tag shared by showLoadingDialog and dismissDialog, so the same loading dialog is closed on
     * both the success and the failure callback.
     */
    private final static String GET_DATA = "get_data";

    private TitleView titleView;

    private ImageView iv_tip;
    private TextView tv_step;
    private TextView btn_wire, btn_wifi;

    /**
     * Set by the button pressed before scanning and read only later in onCheckPass, after the scan
     * and the server check have both returned, so it decides which screen follows.
     */
    private boolean isWire = false;
    private String deviceId;
    /**
     * Taken from the code's SC field in parseCode. It may be null, or the Business default for
     * CM_DH7, and it is forwarded unchanged in the next screen's arguments.
     */
    private String securityCode;
    /**
     * Activity extra "type": only "CM_DH" and "CM_DH7" change the hint text and image here; any
     * other value keeps the layout's defaults. parseCode also uses it to pick the default security
     * code.
     */
    private String type;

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
        Bundle bundle = this.getArguments();
        type = _mActivity.getIntent().getStringExtra("type");
        if ("CM_DH".equals(type)){
            tv_step.setText("将设备接通电源，等待指示灯亮起");
            iv_tip.setImageResource(R.mipmap.image_device_add_cm_dh_1);
        }else if ("CM_DH7".equals(type)){
            tv_step.setText("1、将设备接通电源\n2、将手机连接到WiFi");
            iv_tip.setImageResource(R.mipmap.image_device_add_cm_dh7_1);
        }
    }

    @Override
    public void onClickView(View v) {
        // Both buttons start the same scan; they differ only in the isWire value that onCheckPass
        // reads once the bind check has passed.
        if (v == btn_wire){
            isWire = true;
            startScanDeviceId();
        }else if (v == btn_wifi){
            isWire = false;
            startScanDeviceId();
        }
    }

    private void startScanDeviceId(){
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    /**
     * Asks the app server whether the scanned serial is bound. A non-empty uid with flag 1 means
     * bound: if that uid is the logged-in user, a notice closes the activity; otherwise a dialog
     * shows the owner's masked phone and offers only cancel, so the user stays here and can scan
     * again. Any other reply counts as free and continues to onCheckPass. On failure the server
     * message is toasted.
     */
    private void checkDeviceBindStatus(final String deviceId){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                if (!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1) { // 设备已绑定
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
                        // 设备已被其他用户绑定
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
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * Builds the next step's arguments. An instance already in the activity is reused and given
     * fresh arguments before being started in SINGLETASK mode, rather than a new one being created
     * each time.
     */
    private void onCheckPass(String deviceId){
        if (isWire){
            LechangeAddWaitingFragment waitingFragment = ((BaseSupportActivity) _mActivity).findFragment(LechangeAddWaitingFragment.class);
            if (waitingFragment == null) waitingFragment = new LechangeAddWaitingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("securityCode", securityCode);
            bundle.putBoolean("isWire", isWire);
            waitingFragment.setArguments(bundle);
            start(waitingFragment, SINGLETASK);
        }else {
            LechangeAddWifiFragment wifiFragment = ((BaseSupportActivity) _mActivity).findFragment(LechangeAddWifiFragment.class);
            if (wifiFragment == null) wifiFragment = new LechangeAddWifiFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("securityCode", securityCode);
            bundle.putBoolean("isWire", isWire);
            wifiFragment.setArguments(bundle);
            start(wifiFragment, SINGLETASK);
        }
    }

    /**
     * For the scanner request, a cancelled scan or missing data does nothing and leaves the user
     * on this screen. A result for any other request code makes this fragment go back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫码二维码结果返回
        if (requestCode == REQUEST_QR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 获取条码
                String code = data.getStringExtra("content");
                parseCode(code);
            }
            return;
        }
        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
    }

    /**
     * The scanned text has unquoted keys and values, so quotes are inserted at each brace, colon
     * and comma to make it parseable. Trace: {SN:ABC123,SC:XYZ} becomes
     * {"SN":"ABC123","SC":"XYZ"}. A value that itself holds ':' or ',' gets split as well, and
     * text without braces fails to parse.
     */
    private void parseCode(String code) {
        if (code != null) {
            try {
                // "{SN:XXXXXXXXXXXXXXX,SC:XXXXXX}"  里面的不是严格的json格式
                String json = code.replaceAll("[{]", "{\"")
                        .replaceAll("[}]", "\"}")
                        .replaceAll(":", "\":\"")
                        .replaceAll(",", "\",\"");
                JSONObject jsonObject = JSON.parseObject(json);
                // 获取deviceID
                deviceId = jsonObject.getString("SN");
                securityCode = jsonObject.getString("SC");
                if (TextUtils.isEmpty(securityCode) && "CM_DH7".equals(type)){
                    // DH7没有SC字段时设置默认值
                    securityCode = Business.DEFAULT_SC_CODE;
                }
                // A found SN returns here, so the toast below is reached only on null input, a
                // parse exception or a missing SN.
                if (deviceId != null) {
                    checkDeviceBindStatus(deviceId);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToastUtil.show("二维码无法识别");
    }
}
