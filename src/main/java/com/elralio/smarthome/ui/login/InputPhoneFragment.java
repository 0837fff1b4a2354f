package com.elralio.smarthome.ui.login;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.Locale;

/**
 * A phone number, the SMS code sent to it (requestVerifyCode) and, if the screen asks for one, a
 * password, sent on with submit. A submit that succeeds is also a login (SSOApiUnit saves it): the
 * number becomes the current account and the activity ends with RESULT_OK.
 */
public abstract class InputPhoneFragment extends BaseSupportFragment {

    private static final String GET_DATA = "get_data";

    private View iv_back;
    protected EditText et_phone;
    protected EditText et_code;
    protected EditText et_password;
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
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(getTitleRes());
        iv_back = rootView.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        et_phone = rootView.findViewById(R.id.et_phone);
        et_code = rootView.findViewById(R.id.et_code);
        et_password = rootView.findViewById(R.id.et_password);
        initPasswordView(et_password);
        tv_get_code = rootView.findViewById(R.id.tv_get_code);
        tv_get_code.setOnClickListener(this);
        btn_submit = rootView.findViewById(R.id.btn_submit);
        btn_submit.setText(getSubmitTextRes());
        btn_submit.setOnClickListener(this);
        new ButtonSkinWrapper(btn_submit, new ButtonSkinWrapper.DarkSkinConfig())
                .setSimpleStateWatcher(getRequiredInputs());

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

    /**
     * The title of the screen.
     */
    protected abstract int getTitleRes();

    /**
     * The text of the submit button.
     */
    protected abstract int getSubmitTextRes();

    /**
     * Sets up the password field once found; it is left as the layout has it by default.
     */
    protected void initPasswordView(EditText passwordView) {
    }

    /**
     * The fields that must all be filled for the submit button to be active.
     */
    protected EditText[] getRequiredInputs() {
        return new EditText[]{et_phone, et_code, et_password};
    }

    /**
     * Asks the server to send an SMS code to phone.
     */
    protected abstract void requestVerifyCode(String phone, CommonApiListener<Object> listener);

    /**
     * Sends phone with the other fields to the server.
     */
    protected abstract void submit(String phone, CommonApiListener<RegisterPhoneBean> listener);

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
            onSubmit();
        }
    }

    private void getVerifyCode() {
        String phone = et_phone.getText().toString();
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.input_legal_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        requestVerifyCode(phone, new CommonApiListener<Object>() {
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

    private void onSubmit() {
        final String phone = et_phone.getText().toString();
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.incorrect_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        submit(phone, new CommonApiListener<RegisterPhoneBean>() {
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
