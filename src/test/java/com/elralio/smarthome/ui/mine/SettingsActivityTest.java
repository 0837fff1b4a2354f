/*
 * Covers the settings screen's links, logout with confirm and cancel, and the WeChat binding
 * switch on the third-party screen. Setup logs in, saves the account id as the login screen would,
 * and keeps the cloud's live binding map. The third-party tests control whether the app appears
 * installed through the shadow package manager. They poll for toasts or dialogs, then compare the
 * switch with the binding map.
 */
package com.elralio.smarthome.ui.mine;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.MineEndpoints;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.login.AgreementActivity;
import com.elralio.smarthome.ui.welcome.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Binding-map key that the cloud uses for this account's WeChat binding.
     */
    private static final String WECHAT_KEY = "100001/wechat";

    @Rule
    public CloudRule cloudRule = new CloudRule();

    private Map<String, String> bindings;

    @Before
    public void login() {
        cloudRule.login();
        // as the login screen does
        Preference.getPreferences().saveCurrentAccountID(CloudRule.PHONE);
        bindings = MineEndpoints.of(cloudRule.cloud()).thirdPartyBindings;
    }

    @Test
    public void items_openTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Parallel to screens. Only the intent from the last item is checked further, for the
        // agreement page path in its url extra.
        int[] items = {R.id.item_third_party, R.id.item_notification, R.id.item_sms, R.id.tv_click1};
        Class<?>[] screens = {ThirdPartyConfigActivity.class, PushConfigActivity.class,
                SmsPushConfigActivity.class, AgreementActivity.class};
        Intent next = null;
        for (int i = 0; i < items.length; i++) {
            settings.findViewById(items[i]).performClick();
            next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertEquals("agreement/agreement_zh_cn.html", next.getStringExtra("url"));
    }

    @Test
    public void logout_confirmed_endsTheLoginAndRestartsTheLauncher() {
        // The token is read before logout so that the test can check afterwards that the cloud no
        // longer maps it to any user.
        String token = Preference.getPreferences().getAppToken();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("logout", () -> !Preference.getPreferences().isLogin());

        assertNull(cloudRule.cloud().state().userOfToken(token));
        assertTrue(settings.isFinishing());
        // The splash is started from the application context, not from the finishing settings
        // activity.
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void logout_cancelled_staysLoggedIn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog. Login and the screen are left as they were.
        dialog.findViewById(R.id.btn_dialog_negative).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(Preference.getPreferences().isLogin());
        assertFalse(settings.isFinishing());
    }

    /**
     * When asked, installs a package record under the WeChat package name so the screen sees
     * WeChat as installed. It then waits for the switch to be enabled as the sign that the bind
     * state has loaded.
     */
    private ThirdPartyConfigActivity openThirdParty(boolean wechatInstalled) {
        if (wechatInstalled) {
            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        }
        final ThirdPartyConfigActivity screen = Robolectric.buildActivity(ThirdPartyConfigActivity.class).setup().get();
        CloudRule.waitFor("bind state", () -> wechatSwitch(screen).isEnabled());
        return screen;
    }

    private static SwitchCompat wechatSwitch(ThirdPartyConfigActivity screen) {
        return screen.findViewById(R.id.switch_wechat);
    }

    @Test
    public void wechat_boundThenUnbound() {
        ThirdPartyConfigActivity screen = openThirdParty(true);
        assertFalse(wechatSwitch(screen).isChecked());

        wechatSwitch(screen).performClick();
        CloudRule.waitFor("bound", () -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wechatSwitch(screen).isChecked());
        assertEquals("standin-wechat-openid", bindings.get(WECHAT_KEY));
        // a new screen reads the binding from the cloud
        assertTrue(wechatSwitch(openThirdParty(false)).isChecked());

        wechatSwitch(screen).performClick();
        // Unbinding asks for confirmation first. Afterwards, the binding must be gone from the
        // cloud map.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("unbound", () -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wechatSwitch(screen).isChecked());
        assertNull(bindings.get(WECHAT_KEY));
    }

    @Test
    public void wechat_boundToAnotherPhone_orNotInstalled_switchStaysOff() {
        // The same open id is already bound under another account's key. The cloud then refuses
        // the bind with a notice dialog, and nothing is stored under this account.
        bindings.put("100002/wechat", "standin-wechat-openid");
        ThirdPartyConfigActivity screen = openThirdParty(true);
        wechatSwitch(screen).performClick();
        CloudRule.waitFor("notice", () -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertEquals("该微信号已经绑定其他手机号",
                ((CommonDialog) ShadowDialog.getLatestDialog()).getContentTextView().getText().toString());
        assertFalse(wechatSwitch(screen).isChecked());
        assertNull(bindings.get(WECHAT_KEY));

        // With the package removed, the click shows a toast that is checked straight away without
        // waiting, and the switch stays off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        wechatSwitch(screen).performClick();
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
        assertFalse(wechatSwitch(screen).isChecked());
    }
}
