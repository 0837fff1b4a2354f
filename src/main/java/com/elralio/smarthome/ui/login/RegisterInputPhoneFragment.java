package com.elralio.smarthome.ui.login;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;

/**
 * Registration by phone: the number, the SMS code sent to it and a password. A registration
 * that succeeds is also a login (SSOApiUnit saves it): RegisterActivity ends with RESULT_OK and
 * LoginActivity opens the main screen.
 */
public class RegisterInputPhoneFragment extends InputPhoneFragment {

    @Override
    protected int getTitleRes() {
        return R.string.main_register;
    }

    @Override
    protected int getSubmitTextRes() {
        return R.string.main_register;
    }

    @Override
    protected void requestVerifyCode(String phone, CommonApiListener<Object> listener) {
        SSOApiUnit.getInstance().getVerifyCodeForRegister(phone, listener);
    }

    @Override
    protected void submit(String phone, CommonApiListener<RegisterPhoneBean> listener) {
        SSOApiUnit.getInstance().doRegisterByPhone(phone, et_password.getText().toString(), et_code.getText().toString(),
                listener);
    }
}
