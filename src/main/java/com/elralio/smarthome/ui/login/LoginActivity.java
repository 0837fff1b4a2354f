/*
 * Signs the user in with phone and password, phone and SMS code, or WeChat authorization, over a
 * looping background video. login_type (0 for password, 1 for code) decides two things: the form
 * layout that setLoginType builds, and which SSO call login(String,String) makes. When no terminal
 * id is stored, the device is registered first. Each success path saves the auto-login and
 * third-party flags, requests user info and opens MainActivity before finishing. This includes OK
 * results returning from the registration, reset and third-party registration screens. The
 * GET_DATA loading dialog opens before each request chain and closes when that chain ends.
 */
package com.elralio.smarthome.ui.login;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.SystemUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.main.MainActivity;

import java.util.Locale;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    /**
     * Tag shared by every show and dismiss call, so that each dismiss closes the loading dialog
     * its own request opened.
     */
    private static final String GET_DATA = "get_data";
    /**
     * onActivityResult uses these request codes to tell which screen returned. Register and reset
     * share one success branch, and third-party registration has its own.
     */
    private static final int REQUEST_REGISTER = 1;
    private static final int REQUEST_RESET_PASSWORD = 2;
    private static final int REQUEST_REGISTER_THIRD_PARTY = 3;

    private VideoView videoView;
    private View layout_foreground;
    private EditText et_login_number;
    private EditText et_login_psw;
    private TextView btn_login;
    private TextView btn_register;
    private TextView tv_forget;
    private TextView tv_sms;
    private TextView tv_login_type;
    private TextView tv_login_type_title;
    private ImageView btn_Login_wechat;
    private ButtonSkinWrapper wrapper_login;

    @Override
    protected void initView() {
        layout_foreground = findViewById(R.id.layout_foreground);

        videoView = findViewById(R.id.video_view);
        // The video comes from an app-resource URI built on this package's name. Preparation is
        // asynchronous, so playback starts inside the prepared listener.
        String path = "android.resource://" + getPackageName() + "/2131689472";
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is enabled once the player is prepared, so the background repeats for as
                // long as the screen is shown.
                mp.start();
                mp.setLooping(true);
            }
        });

        tv_login_type_title = findViewById(R.id.tv_login_type_title);
        et_login_number = findViewById(R.id.et_login_number);
        et_login_psw = findViewById(R.id.et_login_psw);
        // Prefills the number with the last saved account id. login(String,String) stores that id
        // on every attempt.
        et_login_number.setText(Preference.getPreferences().getCurrentAccountID());
        tv_forget = this.findViewById(R.id.tv_login_forgetpwd);
        tv_forget.setOnClickListener(this);
        tv_login_type = this.findViewById(R.id.tv_login_type);
        tv_login_type.setOnClickListener(this);
        tv_sms = this.findViewById(R.id.tv_login_sms);
        tv_sms.setOnClickListener(this);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        wrapper_login = new ButtonSkinWrapper(btn_login, new ButtonSkinWrapper.DarkSkinConfig());
        wrapper_login.setSimpleStateWatcher(et_login_number, et_login_psw);
        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        btn_Login_wechat = findViewById(R.id.btn_Login_wechat);
        btn_Login_wechat.setOnClickListener(this);

        // Sixty-second resend cooldown that ticks once per second. While it runs, tv_sms is greyed
        // out, unclickable and shows the seconds left; for example, 45000 ms remaining shows
        // "45s". onFinish restores the get-code label. setLoginType and onDestroy call onFinish
        // themselves after cancel, because cancel alone does not reset the text.
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_sms.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_normal_light_dark));
                tv_sms.setClickable(false);
                tv_sms.setText(String.format(Locale.CHINA, "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                tv_sms.setClickable(true);
                tv_sms.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                tv_sms.setText(R.string.get_verify_code);
            }
        };
        // Runs last, once the views exist, to show any notice that the launching intent asked for.
        parseReasonCode();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_login;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return layout_foreground;
    }

    @Override
    public boolean isStatusBarThemeDark() {
        return false;
    }

    /**
     * Paired with onStop: the video pauses while the screen is hidden and resumes when the screen
     * returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(!videoView.isPlaying()) {
            videoView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Created in initView; the null check in onDestroy covers destruction before that point.
     */
    private CountDownTimer timeCount;

    /**
     * 0 means password login and 1 means SMS-code login. login(String,String) reads it to choose
     * the API call, and tv_login_type toggles it.
     */
    private int login_type = 0;

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick touches a destroyed screen, then resets the label.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount.onFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_login) {
            login();
        } else if (view == btn_register) {
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
        } else if (view == tv_forget) {
            startActivityForResult(new Intent(LoginActivity.this, ResetPasswordActivity.class), REQUEST_RESET_PASSWORD);
        } else if (view == tv_sms) {
            getVerification();
        } else if (view == tv_login_type) {
            // Flips between 0 and 1, then rebuilds the form to match.
            login_type = (login_type == 0) ? 1 : 0;
            setLoginType(login_type);
        } else if (view == btn_Login_wechat) {
            // WeChat authorization is attempted only when its client package is installed;
            // otherwise a toast says WeChat is not installed.
            if (SystemUtil.isThirdPartyInstalled(this, "com.tencent.mm")) {
                authorizeThirdParty(SHARE_MEDIA.WEIXIN);
            } else {
                ToastUtil.show("微信未安装");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sub-screen changes nothing and leaves the user on this form.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_REGISTER:
            case REQUEST_RESET_PASSWORD:
                // An OK result from registration or reset is treated as a finished sign-in:
                // auto-login is turned on and the third-party flag off.
                Preference.getPreferences().saveAutoLogin(true);
                Preference.getPreferences().saveThirdPartyLogin(false);
                getUserInfo();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
                break;
            case REQUEST_REGISTER_THIRD_PARTY:
                // Same completion as the branch above, except the session is marked as
                // third-party.
                Preference.getPreferences().saveAutoLogin(true);
                Preference.getPreferences().saveThirdPartyLogin(true);
                getUserInfo();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
                break;
        }
    }

    /**
     * Rebuilds the form for the chosen mode. Type 1 turns the second field into numeric code entry
     * and shows the get-code link. Any other value restores masked password entry and the
     * forgot-password link, and stops a running cooldown. The field is cleared in both cases, so
     * typed text never carries over between modes.
     */
    private void setLoginType(int type) {
        login_type = type;
        if (type == 1) {
            et_login_psw.setHint(R.string.verify_code);
            et_login_psw.setInputType(InputType.TYPE_CLASS_NUMBER);
            tv_login_type_title.setText(R.string.verify_code_login);
            tv_login_type.setText(R.string.account_login);
            tv_sms.setVisibility(View.VISIBLE);
            tv_forget.setVisibility(View.GONE);
        } else {
            et_login_psw.setHint(R.string.password);
            // TYPE_TEXT_VARIATION_PASSWORD masks input only when combined with TYPE_CLASS_TEXT.
            et_login_psw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT);
            tv_login_type_title.setText(R.string.account_login);
            tv_login_type.setText(R.string.verify_code_login);
            tv_sms.setVisibility(View.GONE);
            tv_forget.setVisibility(View.VISIBLE);
            timeCount.cancel();
            timeCount.onFinish();
        }
        et_login_psw.setText("");
    }

    /**
     * Checks the phone format, then opens the loading dialog before any network call. Only the
     * number is checked here; the password or code goes to the server without any local check.
     */
    private void login() {
        final String phone = et_login_number.getText().toString();
        final String pwd = et_login_psw.getText().toString();
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.incorrect_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // With no stored terminal id, the device is registered first, and login continues only if
        // that succeeds. The dialog stays open across both calls, and login(String,String) closes
        // it. A registration failure closes the dialog and shows the server message.
        if (TextUtils.isEmpty(Preference.getPreferences().getTerminalId())) {
            SSOApiUnit.getInstance().doRegisterDevice(new CommonApiListener<RegisterDeviceBean>() {
                @Override
                public void onSuccess(RegisterDeviceBean bean) {
                    login(phone, pwd);
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        } else {
            login(phone, pwd);
        }
    }

    /**
     * Saves the number as the current account before the request, so it is prefilled next time
     * even if the login fails. When login_type is 1, pwd is sent as an SMS code; otherwise it is
     * sent as a password.
     */
    private void login(String phone, final String pwd) {
        Preference.getPreferences().saveCurrentAccountID(phone);
        if (login_type == 1) {
            SSOApiUnit.getInstance().doLoginByVerifyCode(phone, pwd, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean bean) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    // getUserInfo is not awaited; MainActivity opens right away.
                    Preference.getPreferences().saveAutoLogin(true);
                    Preference.getPreferences().saveThirdPartyLogin(false);
                    getUserInfo();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        } else {
            SSOApiUnit.getInstance().doLoginByPhone(phone, pwd, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean bean) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    Preference.getPreferences().saveAutoLogin(true);
                    Preference.getPreferences().saveThirdPartyLogin(false);
                    getUserInfo();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    }

    /**
     * Requests an SMS login code for the typed number. An empty number is ignored without a
     * message, and a malformed one shows a toast. The cooldown starts only after the server
     * accepts the request, so a failed request leaves the link clickable.
     */
    private void getVerification() {
        String phone = et_login_number.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.input_legal_phone_number);
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        SSOApiUnit.getInstance().getVerifyCodeForLogin(phone, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                timeCount.start();
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * 获取用户信息，暂时不处理回调
     */
    private void getUserInfo() {
        // Both callbacks are empty; callers open MainActivity right after calling this, without
        // waiting for the result.
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
            @Override
            public void onSuccess(UserBean bean) {
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    /**
     * Reads reasonCode from the launching intent, defaulting to 0. A value of 1 shows the
     * login_on_other_phone_tip notice, 2 shows the token_expire_tip notice, and any other value
     * shows nothing.
     */
    private void parseReasonCode() {
        int reasonCode = getIntent().getIntExtra("reasonCode", 0);
        if (reasonCode == 1) {
            DialogUtil.showNoticeDialog(this, null, getString(R.string.login_on_other_phone_tip), getString(R.string.ok));
        } else if (reasonCode == 2) {
            DialogUtil.showNoticeDialog(this, null, getString(R.string.token_expire_tip), getString(R.string.ok));
        }
    }

    /*******************第三方*************************/

    private UMAuthListener authInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        // Copies the platform's profile map into a ThirdPartyInfoBean tagged "wechat" and signs in
        // with it. Gender 男 becomes "0" and 女 becomes "1". Any other value, including null, passes
        // through unchanged.
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            WLog.i(map.toString());
            ThirdPartyInfoBean bean = new ThirdPartyInfoBean();
            bean.thirdType = "wechat";
            bean.avatar = map.get("iconurl");
            bean.nick = map.get("screen_name");
            String gender = map.get("gender");
            if ("男".equals(gender)) {
                gender = "0";
            } else if ("女".equals(gender)) {
                gender = "1";
            }
            bean.gender = gender;
            bean.openId = map.get("openid");
            bean.unionId = map.get("unionid");
            loginThirdParty(bean);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // No loading dialog is open at this stage, so showing the message is all that is
            // needed.
            ToastUtil.show(throwable.getMessage());
        }

        // Cancelling authorization leaves the form as it was.
        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
        }
    };

    /**
     * Returns early for GENERIC, compared by string form. Otherwise it asks for authorization when
     * fetching user info and requests the platform profile, which is delivered to
     * authInfoListener.
     */
    private void authorizeThirdParty(SHARE_MEDIA type) {
        if (type.toString().equals(SHARE_MEDIA.GENERIC.toString())) return;
        SnsPlatform snsPlatform = type.toSnsPlatform();
        UMShareConfig shareConfig = new UMShareConfig();
        shareConfig.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(LoginActivity.this).setShareConfig(shareConfig);
        UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this,
                snsPlatform.mPlatform, authInfoListener);
    }

    /**
     * On success, the third-party flag is saved as true. On failure code 30401,
     * ThirdPartyRegisterActivity opens with the profile as the thirdInfo extra; onActivityResult
     * handles its OK result under REQUEST_REGISTER_THIRD_PARTY. Other failures show the message.
     */
    private void loginThirdParty(final ThirdPartyInfoBean bean) {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        SSOApiUnit.getInstance().doLoginThirdParty(bean, new CommonApiListener<RegisterPhoneBean>() {

            @Override
            public void onSuccess(RegisterPhoneBean bean) {
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                Preference.getPreferences().saveAutoLogin(true);
                Preference.getPreferences().saveThirdPartyLogin(true);
                getUserInfo();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                if (code == 30401) {
                    Intent intent = new Intent(LoginActivity.this, ThirdPartyRegisterActivity.class);
                    // bean here is the outer profile; the callback parameter of the same name
                    // shadows it only inside onSuccess.
                    intent.putExtra("thirdInfo", bean);
                    startActivityForResult(intent, REQUEST_REGISTER_THIRD_PARTY);
                } else {
                    ToastUtil.show(msg);
                }
            }
        });
    }
}
