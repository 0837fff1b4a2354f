package com.elralio.smarthome.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.cloud.MineEndpoints;
import com.elralio.smarthome.cloud.SsoEndpoints;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.testing.StartScreens;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in (issue 15): by phone and password, by SMS code, by WeChat through the Umeng
 * stand-in (with the phone registration of an unbound WeChat account), registering and resetting
 * the password; each ends on the main screen with a login the cloud knows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String NEW_PHONE = "13900000001";

    @Rule
    public CloudRule cloudRule = new CloudRule();
    private SsoEndpoints sso;
    private LoginActivity login;

    @Before
    public void open() {
        sso = SsoEndpoints.of(cloudRule.cloud());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void byPassword_emptyPhoneAndWrongPassword_refused_thenMainScreen() {
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号码格式不正确", Screens.lastToast());
        assertTrue(cloudRule.cloud().state().terminals.isEmpty());

        enter(login, R.id.et_login_number, CloudRule.PHONE);
        enter(login, R.id.et_login_psw, "654321");
        login.findViewById(R.id.btn_login).performClick();
        CloudRule.waitFor("refusal", () -> "账号或密码错误".equals(Screens.lastToast()));
        assertFalse(Preference.getPreferences().isLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(login, R.id.et_login_psw, CloudRule.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn("100001");
        assertEquals(CloudRule.PHONE, Preference.getPreferences().getCurrentAccountID());
    }

    @Test
    public void bySmsCode_badNumberRefused_codeSent_thenMainScreen() {
        login.findViewById(R.id.tv_login_type).performClick();
        assertEquals("验证码登录", Screens.text(login.findViewById(R.id.tv_login_type_title)));
        View sms = login.findViewById(R.id.tv_login_sms);
        enter(login, R.id.et_login_number, "12800000000");
        sms.performClick();
        assertEquals("请输入正确的手机号码", Screens.lastToast());

        enter(login, R.id.et_login_number, CloudRule.PHONE);
        sms.performClick();
        CloudRule.waitFor("code", () -> sso.codes.containsKey("login/" + CloudRule.PHONE));
        CloudRule.waitFor("countdown", () -> Screens.text(sms).matches("\\d+s"));
        assertFalse(sms.isClickable());
        enter(login, R.id.et_login_psw, sso.codes.get("login/" + CloudRule.PHONE));
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn("100001");
    }

    @Test
    public void byWechat_notInstalled_unboundRegistersPhone_thenBoundLogsInAtOnce() {
        login.findViewById(R.id.btn_Login_wechat).performClick();
        assertEquals("微信未安装", Screens.lastToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(login.getPackageManager()).installPackage(wechat);

        login.findViewById(R.id.btn_Login_wechat).performClick();
        Intent request = StartScreens.started(login, ThirdPartyRegisterActivity.class);
        ThirdPartyInfoBean info = (ThirdPartyInfoBean) request.getSerializableExtra("thirdInfo");
        assertEquals("wechat", info.thirdType);
        assertEquals("0", info.gender);
        fill(Robolectric.buildActivity(ThirdPartyRegisterActivity.class, request).setup().get(),
                CloudRule.PHONE, "third-party/", null);
        assertEquals(info.openId, MineEndpoints.of(cloudRule.cloud()).thirdPartyBindings.get("100001/wechat"));
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        StartScreens.started(login, MainActivity.class);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btn_Login_wechat).performClick();
        StartScreens.started(again, MainActivity.class);
        assertLoggedIn("100001");
    }

    @Test
    public void register_registeredPhoneRefused_newPhoneRegistersAndLogsIn() {
        login.findViewById(R.id.btn_register).performClick();
        Intent request = StartScreens.started(login, RegisterActivity.class);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        enter(register, R.id.et_phone, CloudRule.PHONE);
        register.findViewById(R.id.tv_get_code).performClick();
        CloudRule.waitFor("refusal", () -> "该手机号已注册".equals(Screens.lastToast()));

        fill(register, NEW_PHONE, "register/", "abc123");
        String uId = sso.accounts.get(NEW_PHONE).getString("uId");
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn(uId);
    }

    @Test
    public void resetPassword_wrongCodeRefused_newPasswordSavedAndLoggedIn() {
        login.findViewById(R.id.tv_login_forgetpwd).performClick();
        Intent request = StartScreens.started(login, ResetPasswordActivity.class);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, request).setup().get();
        enter(reset, R.id.et_phone, CloudRule.PHONE);
        enter(reset, R.id.et_code, "000000");
        enter(reset, R.id.et_password, "654321");
        reset.findViewById(R.id.btn_submit).performClick();
        CloudRule.waitFor("refusal", () -> "验证码错误".equals(Screens.lastToast()));
        assertFalse(reset.isFinishing());

        fill(reset, CloudRule.PHONE, "password/", "654321");
        assertTrue(CloudState.md5("654321").equalsIgnoreCase(sso.accounts.get(CloudRule.PHONE).getString("password")));
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn("100001");
    }

    /** Fills a phone form (register, reset, bind) with the code the cloud sent, submits it. */
    private void fill(Activity screen, String phone, String purpose, String password) {
        enter(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.tv_get_code).performClick();
        CloudRule.waitFor("code", () -> sso.codes.containsKey(purpose + phone));
        enter(screen, R.id.et_code, sso.codes.get(purpose + phone));
        if (password != null) {
            enter(screen, R.id.et_password, password);
        }
        screen.findViewById(R.id.btn_submit).performClick();
        CloudRule.waitFor("submitted", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static void enter(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void assertLoggedIn(String uId) {
        assertTrue(Preference.getPreferences().isLogin());
        assertEquals(uId, cloudRule.cloud().state().userOfToken(Preference.getPreferences().getAppToken()));
    }
}
