package com.elralio.smarthome.ui.login;

import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;

/**
 * Password reset by phone: the number, the SMS code sent to it and the new password. A reset
 * that succeeds is also a login (SSOApiUnit saves it): ResetPasswordActivity ends with RESULT_OK;
 * opened from LoginActivity, the main screen opens then.
 */
public class ResetPasswordInputPhoneFragment extends InputPhoneFragment {

    @Override
    protected int getTitleRes() {
        return R.string.main_reset_password;
    }

    @Override
    protected int getSubmitTextRes() {
        return R.string.ok;
    }

    @Override
    protected void initPasswordView(EditText passwordView) {
        passwordView.setHint(R.string.main_input_new_password);
    }

    @Override
    protected void requestVerifyCode(String phone, CommonApiListener<Object> listener) {
        SSOApiUnit.getInstance().getVerifyCodeForResetPassword(phone, listener);
    }

    @Override
    protected void submit(String phone, CommonApiListener<RegisterPhoneBean> listener) {
        SSOApiUnit.getInstance().resetPassword(phone, et_password.getText().toString(), et_code.getText().toString(),
                listener);
    }
}
