package com.elralio.smarthome.ui.login;

import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;

/**
 * Binds a phone number to the third-party account that has none yet (the profile LoginActivity
 * passes to ThirdPartyRegisterActivity as "thirdInfo"): the number and the SMS code sent to it.
 * A bind that succeeds is also a login (SSOApiUnit saves it): ThirdPartyRegisterActivity ends with
 * RESULT_OK and LoginActivity opens the main screen.
 */
public class ThirdPartyRegisterInputPhoneFragment extends InputPhoneFragment {

    private ThirdPartyInfoBean thirdInfo;

    @Override
    public void initView() {
        thirdInfo = (ThirdPartyInfoBean) _mActivity.getIntent().getSerializableExtra("thirdInfo");
        super.initView();
    }

    @Override
    protected int getTitleRes() {
        return R.string.main_bind_phone;
    }

    @Override
    protected int getSubmitTextRes() {
        return R.string.main_bind;
    }

    @Override
    protected void initPasswordView(EditText passwordView) {
        passwordView.setVisibility(View.GONE);
    }

    @Override
    protected EditText[] getRequiredInputs() {
        return new EditText[]{et_phone, et_code};
    }

    @Override
    protected void requestVerifyCode(String phone, CommonApiListener<Object> listener) {
        SSOApiUnit.getInstance().getVerifyCodeForThirdParty(phone, thirdInfo, listener);
    }

    @Override
    protected void submit(String phone, CommonApiListener<RegisterPhoneBean> listener) {
        SSOApiUnit.getInstance().checkVerifyCodeBindThirdParty(phone, et_code.getText().toString(), thirdInfo,
                listener);
    }
}
