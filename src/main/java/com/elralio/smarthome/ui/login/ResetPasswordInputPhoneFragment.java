package com.elralio.smarthome.ui.login;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.Locale;

/**
 * Password reset by phone: the number, the SMS code sent to it and the new password. A reset
 * that succeeds is also a login (SSOApiUnit saves it): ResetPasswordActivity ends with RESULT_OK;
 * opened from LoginActivity, the main screen opens then.
 */
public class ResetPasswordInputPhoneFragment extends BaseSupportFragment {

    private static final String GET_DATA = "get_data";

    private View iv_back;
    private EditText et_phone;
    private EditText et_code;
    private EditText et_password;
    private TextView tv_get_code;
    private TextView btn_submit;
    private CountDownTimer timeCount;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_input_phone;
    }

    @Override
    public boolean isStatusBarThemeDark() {
        return false;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return rootView;
    }

    @Override
    public void initView() {
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(R.string.main_reset_password);
        iv_back = rootView.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        et_phone = rootView.findViewById(R.id.et_phone);
        et_code = rootView.findViewById(R.id.et_code);
        et_password = rootView.findViewById(R.id.et_password);
        et_password.setHint(R.string.main_input_new_password);
        tv_get_code = rootView.findViewById(R.id.tv_get_code);
        tv_get_code.setOnClickListener(this);
        btn_submit = rootView.findViewById(R.id.btn_submit);
        btn_submit.setText(R.string.ok);
        btn_submit.setOnClickListener(this);
        new ButtonSkinWrapper(btn_submit, new ButtonSkinWrapper.DarkSkinConfig())
                .setSimpleStateWatcher(et_phone, et_code, et_password);

        // 60 s before another code can be asked for; the label counts down ("42s").
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_get_code.setClickable(false);
                tv_get_code.setText(String.format(Locale.CHINA, "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                tv_get_code.setClickable(true);
                tv_get_code.setText(R.string.get_verify_code);
            }
        };
    }

    @Override
    public void onDestroyView() {
        timeCount.cancel();
        super.onDestroyView();
    }

    @Override
    public void onClickView(View v) {
        if (v == iv_back) {
            _mActivity.onBackPressed();
        } else if (v == tv_get_code) {
            getVerifyCode();
        } else if (v == btn_submit) {
            resetPassword();
        }
    }

    private void getVerifyCode() {
        String phone = et_phone.getText().toString();
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.input_legal_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        SSOApiUnit.getInstance().getVerifyCodeForResetPassword(phone, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                timeCount.start();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void resetPassword() {
        final String phone = et_phone.getText().toString();
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.incorrect_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        SSOApiUnit.getInstance().resetPassword(phone, et_password.getText().toString(), et_code.getText().toString(),
                new CommonApiListener<RegisterPhoneBean>() {
                    @Override
                    public void onSuccess(RegisterPhoneBean bean) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        Preference.getPreferences().saveCurrentAccountID(phone);
                        _mActivity.setResult(Activity.RESULT_OK);
                        _mActivity.finish();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(msg);
                    }
                });
    }
}
