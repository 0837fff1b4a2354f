/*
 * Collects a home Wi-Fi name and password and hands them to the MiniGatewayHelper singleton, which
 * the phone reaches over the gateway's hotspot. The reply does not come through a callback; it
 * arrives later as a MiniGatewayConnectEvent on the main thread. The isSending flag links the
 * click and the event: it is set when a request goes out, blocks a second send, and makes the
 * event handler ignore replies it did not ask for. A zero result passes the flow to
 * ZTGatewayAddWaitingFragment with the same deviceId, and any other result goes to the shared
 * failure result page.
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
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.elralio.smarthome.ui.device.gateway.add.helper.MiniGatewayConnectEvent;
import com.elralio.smarthome.ui.device.gateway.add.helper.MiniGatewayHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 罗格朗网关配网：手机已通过网关热点连上网关（MiniGatewayHelper），输入家庭WiFi名称和密码发给网关。
 * 网关收下后等待它连上云端并绑定（从设备更多页重新配网时不绑定）。
 */
public class LegrandGatewayAddWifiFragment extends BaseSupportFragment {
    /**
     * Tag naming the loading dialog, so the event handler can dismiss the same dialog that
     * onClickView opened.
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
    /**
     * True from a send in onClickView until the matching ACTION_SET_WIFI event arrives.
     */
    private boolean isSending = false;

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
                // Checked shows the password as plain text and unchecked masks it. The selection
                // is then moved to the end, so the cursor stays after the last character once the
                // text is redrawn.
                et_password.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                et_password.setSelection(et_password.getText().length());
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // Only the SSID field is watched, so an empty password is accepted; onClickView still
        // checks the trimmed SSID itself.
        buttonSkinWrapper.setSimpleStateWatcher(et_ssid);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // deviceId is only passed on to the waiting page; it stays null when no arguments were
            // supplied.
            deviceId = bundle.getString("deviceId");
        }
        tv_tip.setText(R.string.gateway_wifi_tip);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            hideSoftKeyboard(v);
            // The SSID is trimmed, but the password is sent exactly as typed, spaces included.
            String ssid = et_ssid.getText().toString().trim();
            // A blank SSID, or a request already in flight, makes the click do nothing, so
            // repeated taps send one configuration.
            if (TextUtils.isEmpty(ssid) || isSending) {
                return;
            }
            isSending = true;
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA, 0L);
            MiniGatewayHelper.getInstance().setWifiConfig(ssid, et_password.getText().toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MiniGatewayConnectEvent event) {
        // Events for other actions, or events that arrive when no send is pending, are left alone;
        // this also drops a late duplicate reply after isSending has been cleared.
        if (event.action != MiniGatewayConnectEvent.ACTION_SET_WIFI || !isSending) {
            return;
        }
        isSending = false;
        DialogUtil.dismissDialog(_mActivity, GET_DATA);
        // Zero is the success result. For example, result 0 leads to the waiting page with isWire
        // false, while any nonzero value shows the failure toast and opens the result page.
        if (event.result == 0) {
            // The gateway leaves its hotspot to join the home network: the connection is done.
            MiniGatewayHelper.getInstance().disconnect();
            // An instance already in the activity is reused and given fresh arguments;
            // startWithPop removes this form, so Back from the next page does not return to it.
            ZTGatewayAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ZTGatewayAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new ZTGatewayAddWaitingFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putBoolean("isWire", false);
            fragment.setArguments(bundle);
            startWithPop(fragment);
        } else {
            ToastUtil.show(R.string.gateway_wifi_set_fail);
            ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
            if (fragment == null) {
                fragment = new ElralioWifiAddResultFragment();
            }
            // Only isSuccess is set here, so the result page gets no deviceId on this path.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", false);
            fragment.setArguments(bundle);
            startWithPop(fragment);
        }
    }
}
