/*
 * Drives LoginActivity and the register, reset-password and third-party register screens it
 * starts, and checks each outcome both in the app's Preference and in the cloud. Verification
 * codes are read from the SsoEndpoints map, keyed by purpose and phone, and typed back in. The
 * helper fill runs any phone form to its finish with RESULT_OK. The caller then feeds that result
 * to the login screen, which must start MainActivity. The register test goes on to check the new
 * account's empty home, rename it and add an area, then logs back in as the seeded account to
 * share a device with it.
 */
package com.elralio.smarthome.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.cloud.MineEndpoints;
import com.elralio.smarthome.cloud.SsoEndpoints;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.bottombar.BottomBar;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.testing.StartScreens;
import com.elralio.smarthome.ui.area.AreaAddFragment;
import com.elralio.smarthome.ui.area.AreaManageActivity;
import com.elralio.smarthome.ui.device.safety.SafetyScreens;
import com.elralio.smarthome.ui.home.AlarmInfoView;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.share.ShareAddUserSearchFragment;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in: by phone and password, by SMS code, by WeChat through the Umeng
 * stand-in (with the phone registration of an unbound WeChat account), registering and resetting
 * the password; each ends on the main screen with a login the cloud knows; a registered account
 * has a home of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A phone the seeded cloud has no account for, so registering with it creates one.
     */
    private static final String NEW_PHONE = "13912345678";

    @Rule
    public CloudRule cloudRule = new CloudRule();
    /**
     * Gives access to the codes the cloud sent and to its accounts.
     */
    private SsoEndpoints sso;
    /**
     * A new login screen is built before each test.
     */
    private LoginActivity login;

    @Before
    public void open() {
        sso = SsoEndpoints.of(cloudRule.cloud());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void byPassword_emptyPhoneAndWrongPassword_refused_thenMainScreen() {
        login.findViewById(R.id.btn_login).performClick();
        // The empty phone is refused before any login: the cloud's terminals stay empty.
        assertEquals("手机号码格式不正确", Screens.lastToast());
        assertTrue(cloudRule.cloud().state().terminals.isEmpty());

        enter(login, R.id.et_login_number, CloudRule.PHONE);
        enter(login, R.id.et_login_psw, "654321");
        login.findViewById(R.id.btn_login).performClick();
        CloudRule.waitFor("refusal", () -> "账号或密码错误".equals(Screens.lastToast()));
        // A wrong password leaves the app logged out and starts no screen.
        assertFalse(Preference.getPreferences().isLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(login, R.id.et_login_psw, CloudRule.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.started(login, MainActivity.class);
        // 100001 is the uId of the seeded account.
        assertLoggedIn("100001");
        assertEquals(CloudRule.PHONE, Preference.getPreferences().getCurrentAccountID());
    }

    @Test
    public void bySmsCode_badNumberRefused_codeSent_thenMainScreen() {
        // Switches to code login, which reuses the password field for the code.
        login.findViewById(R.id.tv_login_type).performClick();
        assertEquals("验证码登录", Screens.text(login.findViewById(R.id.tv_login_type_title)));
        View sms = login.findViewById(R.id.tv_login_sms);
        // This number is refused by the app's format check.
        enter(login, R.id.et_login_number, "12800000000");
        sms.performClick();
        assertEquals("请输入正确的手机号码", Screens.lastToast());

        enter(login, R.id.et_login_number, CloudRule.PHONE);
        sms.performClick();
        // Codes are keyed purpose plus phone, here "login/" followed by the phone.
        CloudRule.waitFor("code", () -> sso.codes.containsKey("login/" + CloudRule.PHONE));
        // While the countdown runs, the button text reads like "59s" and the button cannot be
        // clicked.
        CloudRule.waitFor("countdown", () -> Screens.text(sms).matches("\\d+s"));
        assertFalse(sms.isClickable());
        enter(login, R.id.et_login_psw, sso.codes.get("login/" + CloudRule.PHONE));
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn("100001");
    }

    @Test
    public void byWechat_notInstalled_unboundRegistersPhone_thenBoundLogsInAtOnce() {
        // The first tap happens with the app's package not installed, which gives the
        // not-installed toast.
        login.findViewById(R.id.btn_Login_wechat).performClick();
        assertEquals("微信未安装", Screens.lastToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a PackageInfo for that package with the shadow package manager makes the
        // installed check pass on the next tap.
        shadowOf(login.getPackageManager()).installPackage(wechat);

        login.findViewById(R.id.btn_Login_wechat).performClick();
        // An account without a binding goes to the third-party register screen, carrying the
        // third-party info as "thirdInfo".
        Intent request = StartScreens.started(login, ThirdPartyRegisterActivity.class);
        ThirdPartyInfoBean info = (ThirdPartyInfoBean) request.getSerializableExtra("thirdInfo");
        assertEquals("wechat", info.thirdType);
        assertEquals("0", info.gender);
        // The bind form has no password field, so fill gets null.
        fill(Robolectric.buildActivity(ThirdPartyRegisterActivity.class, request).setup().get(),
                CloudRule.PHONE, "third-party/", null);
        // The cloud keeps bindings keyed uId/type, and this one now holds the third-party openId.
        assertEquals(info.openId, MineEndpoints.of(cloudRule.cloud()).thirdPartyBindings.get("100001/wechat"));
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        StartScreens.started(login, MainActivity.class);

        // A second login screen: the account is now bound, so it goes straight to the main screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btn_Login_wechat).performClick();
        StartScreens.started(again, MainActivity.class);
        assertLoggedIn("100001");
    }

    /**
     * A new account logs in at once to a home of its own: its phone and name, no
     * records, scenes or areas but the area it adds; the seeded account finds it by phone and
     * shares a device with it.
     */
    @Test
    public void register_registeredPhoneRefused_newAccountHasAHomeOfItsOwn_andIsSharedWith() {
        login.findViewById(R.id.btn_register).performClick();
        Intent request = StartScreens.started(login, RegisterActivity.class);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        enter(register, R.id.et_phone, CloudRule.PHONE);
        register.findViewById(R.id.tv_get_code).performClick();
        // A phone that is already registered is refused when a code is requested.
        CloudRule.waitFor("refusal", () -> "该手机号已注册".equals(Screens.lastToast()));

        fill(register, NEW_PHONE, "register/", "abc123");
        // The cloud assigns the new account's uId at registration.
        String uId = sso.accounts.get(NEW_PHONE).getString("uId");
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        MainActivity main = StartScreens.next(login, MainActivity.class);
        assertLoggedIn(uId);

        // Lets pending requests finish before the home page is read.
        SafetyScreens.settle();
        // The greeting has no name after it because the new account has no nickname yet.
        assertEquals("你好，", Screens.text(main.findViewById(R.id.tv_user_name)));
        assertTrue(((AlarmInfoView) main.findViewById(R.id.alarm_info_view)).getData().isEmpty());
        AtomicReference<Object> answer = new AtomicReference<>();
        AutomationApiUnit.getInstance().getAutomationList(0, CloudRule.listener(answer));
        CloudRule.waitFor("scenes", () -> answer.get() != null);
        assertTrue(((AutomationListBean) answer.get()).scenes.isEmpty());
        ((BottomBar) main.findViewById(R.id.bottomBar)).setCurrentItem(2);
        assertEquals(NEW_PHONE, Screens.text(main.findViewById(R.id.tv_phone)));
        UserApiUnit.getInstance().updateUserInfo("小新", CloudRule.listener(answer));
        SafetyScreens.settle();
        UserApiUnit.getInstance().getUserInfo(CloudRule.listener(answer));
        CloudRule.waitFor("user info", () -> "小新".equals(Screens.text(main.findViewById(R.id.tv_nickname))));
        // The rename touches only the new account; the seeded user's nick is unchanged.
        assertEquals("测试用户", cloudRule.cloud().state().user.getString("nick"));

        AreaManageActivity areas = Robolectric.buildActivity(AreaManageActivity.class).setup().get();
        SafetyScreens.settle();
        // The new account starts with no areas.
        assertEquals(0, Screens.count(areas, R.id.rv_list));
        Screens.clickTitleRight(areas);
        // Gives the add-area fragment time to appear.
        Screens.pass(50);
        View add = areas.findFragment(AreaAddFragment.class).getView();
        enter(areas, R.id.et_name, "书房");
        ((TitleView) add.findViewById(R.id.title_view)).getRightText().performClick();
        CloudRule.waitFor("area added", () -> Screens.count(areas, R.id.rv_list) == 1);

        // Logs back in as the seeded account, which has three areas.
        cloudRule.login();
        AreaManageActivity seededAreas = Robolectric.buildActivity(AreaManageActivity.class).setup().get();
        CloudRule.waitFor("seeded areas", () -> Screens.count(seededAreas, R.id.rv_list) == 3);
        ShareUsersActivity users = Robolectric.buildActivity(ShareUsersActivity.class,
                new Intent().putExtra("deviceId", "SWZJ0001")).setup().get();
        // The device starts with one share user; after sharing there are two.
        CloudRule.waitFor("share users", () -> Screens.count(users, R.id.rv_list) == 1);
        users.findViewById(R.id.btn_add).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_dialog_content)).setText(NEW_PHONE);
        search.findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("found", () -> users.findFragment(ShareAddUserSearchFragment.class) != null
                && "小新".equals(Screens.text(users.findFragment(ShareAddUserSearchFragment.class).getView().findViewById(R.id.tv_name))));
        users.findFragment(ShareAddUserSearchFragment.class).getView().findViewById(R.id.btn_share).performClick();
        CloudRule.waitFor("shared", () -> Screens.count(users, R.id.rv_list) == 2);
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
        // The cloud stores the password as an MD5 hex digest, compared ignoring case.
        assertTrue(CloudState.md5("654321").equalsIgnoreCase(sso.accounts.get(CloudRule.PHONE).getString("password")));
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        StartScreens.started(login, MainActivity.class);
        assertLoggedIn("100001");
    }

    /** Fills a phone form (register, reset, bind) with the code the cloud sent, submits it. */
    private void fill(Activity screen, String phone, String purpose, String password) {
        enter(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.tv_get_code).performClick();
        // The code is keyed by purpose plus phone, for example "register/13912345678".
        CloudRule.waitFor("code", () -> sso.codes.containsKey(purpose + phone));
        enter(screen, R.id.et_code, sso.codes.get(purpose + phone));
        // The bind form has no password field, so null skips it.
        if (password != null) {
            enter(screen, R.id.et_password, password);
        }
        screen.findViewById(R.id.btn_submit).performClick();
        // A refused submit never finishes the screen, so this wait fails the test.
        CloudRule.waitFor("submitted", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static void enter(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Checks that the app is logged in and that the cloud maps the app's token to the expected
     * uId.
     */
    private void assertLoggedIn(String uId) {
        assertTrue(Preference.getPreferences().isLogin());
        assertEquals(uId, cloudRule.cloud().state().userOfToken(Preference.getPreferences().getAppToken()));
    }
}
