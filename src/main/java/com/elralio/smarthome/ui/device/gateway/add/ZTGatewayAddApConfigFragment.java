/*
 * Lets the user rename the gateway's own hotspot and set its password, sending both through the
 * ZTGatewayHelper singleton while the phone is joined to that hotspot. The SSID field is prefilled
 * from the "APName" argument, so pressing Next without changes resends the current name. The
 * helper reports back through a CommonApiListener. Both success and failure end on the shared
 * result page, which receives only an isSuccess flag.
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
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.elralio.smarthome.ui.device.gateway.add.helper.ZTGatewayHelper;

/**
 * 网关热点设置：修改网关热点的名称（默认是手机当前连着的热点"APName"）和密码，通过网关热点发给网关。
 */
public class ZTGatewayAddApConfigFragment extends BaseSupportFragment {
    /**
     * Tag shared by the show and dismiss calls, so either callback closes the dialog opened by the
     * click.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private TextView tv_tip;
    private EditText et_ssid;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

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
        titleView.title(getString(R.string.gateway_ap_setting)).left(R.mipmap.icon_back, new View.OnClickListener() {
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
                // Checked reveals the password and unchecked masks it; moving the selection to the
                // end keeps the cursor after the last character.
                et_password.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                et_password.setSelection(et_password.getText().length());
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // The watcher looks only at the SSID field, so a blank password can be submitted;
        // onClickView repeats its own check on the trimmed SSID.
        buttonSkinWrapper.setSimpleStateWatcher(et_ssid);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        tv_tip.setText(R.string.gateway_ap_tip);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String apName = bundle.getString("APName");
            // A null or empty APName leaves the field as the layout defines it, and the user must
            // type a name.
            if (!TextUtils.isEmpty(apName)) {
                et_ssid.setText(apName);
            }
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            hideSoftKeyboard(v);
            String ssid = et_ssid.getText().toString().trim();
            // A whitespace-only name becomes empty after trim and is ignored with no toast; the
            // password is not trimmed.
            if (TextUtils.isEmpty(ssid)) {
                return;
            }
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            // Each branch dismisses the dialog before navigating, so no loading dialog is left
            // over the result page.
            ZTGatewayHelper.getInstance().setApConfig(ssid, et_password.getText().toString(), new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    toResultFragment(true);
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // The helper's message is shown as given before the failure page opens.
                    ToastUtil.show(msg);
                    toResultFragment(false);
                }
            });
        }
    }

    /**
     * Reuses a result page already in the activity and replaces its arguments. SINGLETASK launch
     * keeps one copy in the stack, and this page is not popped, unlike the Wi-Fi pages, which use
     * startWithPop.
     */
    private void toResultFragment(boolean isSuccess) {
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", isSuccess);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }
}
