/*
 * Takes the home Wi-Fi name and password for a ZT gateway and sends them through the
 * ZTGatewayHelper singleton over the gateway's hotspot. The deviceId and isWire arguments are not
 * used here; they are only forwarded to ZTGatewayAddWaitingFragment once the helper reports
 * success. APName only changes the hint text. A failure keeps the form open with a toast, so the
 * user can correct the entries and try again.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.gateway.add.helper.ZTGatewayHelper;

/**
 * 网关无线连接：输入网关要连接的家庭WiFi名称和密码，通过网关热点发给网关（ZTGatewayHelper），
 * 成功后等待网关上线。参数："deviceId"（网关序列号）、"isWire"、"APName"（网关热点名）。
 */
public class ZTGatewayAddWifiFragment extends BaseSupportFragment {
    /**
     * Tag used both to show the loading dialog and to dismiss it in either callback.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private TextView tv_tip;
    private EditText et_ssid;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    private String deviceId;
    private boolean isWire;
    /**
     * Name of the hotspot the phone is joined to, used only to build the hint.
     */
    private String apName;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_gateway_add_wifi;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_tip = rootView.findViewById(R.id.tv_tip);
        et_ssid = rootView.findViewById(R.id.et_ssid);
        et_password = rootView.findViewById(R.id.et_password);
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in clear and unchecked masks it; the cursor is then
                // put back at the end of the text.
                et_password.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                et_password.setSelection(et_password.getText().length());
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // Only the SSID field is watched, so a blank password passes; onClickView repeats its own
        // trimmed SSID check.
        buttonSkinWrapper.setSimpleStateWatcher(et_ssid);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            // getBoolean defaults to false when "isWire" is absent.
            isWire = bundle.getBoolean("isWire");
            apName = bundle.getString("APName");
        }
        // The phone is on the gateway's hotspot, which is not the network to enter here.
        if (TextUtils.isEmpty(apName)) {
            tv_tip.setText(R.string.gateway_wifi_tip);
        } else {
            // With APName set, apName is formatted into gateway_wifi_tip_ap; with it null or
            // empty, the plain gateway_wifi_tip is shown.
            tv_tip.setText(String.format(getString(R.string.gateway_wifi_tip_ap), apName));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            hideSoftKeyboard(v);
            // Trimming means a whitespace-only name is ignored with no feedback; the password is
            // sent as typed.
            String ssid = et_ssid.getText().toString().trim();
            if (TextUtils.isEmpty(ssid)) {
                return;
            }
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            ZTGatewayHelper.getInstance().setWifiConfig(ssid, et_password.getText().toString(), new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    toWaitingFragment();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // A fixed failure string is shown instead of msg, and the page stays open, so
                    // Next can be pressed again.
                    ToastUtil.show(R.string.gateway_wifi_set_fail);
                }
            });
        }
    }

    /**
     * Reuses a waiting page already in the activity and gives it new arguments; startWithPop drops
     * this form, so Back from the waiting page does not come back to it.
     */
    private void toWaitingFragment() {
        ZTGatewayAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ZTGatewayAddWaitingFragment.class);
        if (fragment == null) {
            fragment = new ZTGatewayAddWaitingFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putBoolean("isWire", isWire);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }
}
