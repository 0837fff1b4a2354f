package com.elralio.smarthome.h18tmp;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.FlagsTool;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.login.RegisterActivity;
import com.elralio.smarthome.ui.login.ThirdPartyRegisterActivity;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.main.PrivacyAgreementDialog;
import com.elralio.smarthome.ui.welcome.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H18SmokeTmpTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void splash() throws Exception {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PrivacyAgreementDialog);
        System.out.println("DIALOG " + ((TextView) d.findViewById(R.id.tv_dialog_content)).getText());
        d.findViewById(R.id.btn_dialog_negative).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.btn_dialog_active).performClick();
        assertTrue(FlagsTool.getFlag(4));
        CloudRule.waitFor("login screen", () -> shadowOf(a).getNextStartedActivity() != null || false);
    }

    @Test
    public void main() throws Exception {
        cloudRule.login();
        CloudRule.waitFor("devices", () -> !com.elralio.smarthome.base.MainApplication.getApplication().getDeviceCache().getDevices().isEmpty());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        dump(a.findViewById(R.id.layout_container), "");
        ViewGroupHelper.click(a, 1);
        shadowOf(Looper.getMainLooper()).idle();
        dump(a.findViewById(R.id.layout_container), "");
        ViewGroupHelper.click(a, 2);
        shadowOf(Looper.getMainLooper()).idle();
        dump(a.findViewById(R.id.layout_container), "");
        a.onNewIntent(new Intent().putExtra("tab", "home"));
    }

    @Test
    public void login() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reasonCode", 2)).setup().get();
        System.out.println("NOTICE " + ShadowDialog.getLatestDialog());
        a.findViewById(R.id.btn_Login_wechat).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(a.getPackageManager()).installPackage(info);
        a.findViewById(R.id.btn_Login_wechat).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " next " + shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.tv_login_type).performClick();
        System.out.println("TYPE " + ((TextView) a.findViewById(R.id.tv_login_type_title)).getText() + " sms " + a.findViewById(R.id.tv_login_sms).getVisibility());
        a.findViewById(R.id.btn_register).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dump(r.findViewById(R.id.layout_container), "");
        ThirdPartyRegisterActivity t = Robolectric.buildActivity(ThirdPartyRegisterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dump(t.findViewById(R.id.layout_container), "");
    }

    static void dump(View v, String p) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(p + v.getClass().getSimpleName() + " " + ((TextView) v).getText());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) dump(g.getChildAt(k), p + " ");
        }
    }

    static class ViewGroupHelper {
        static void click(MainActivity a, int tab) {
            android.view.ViewGroup bar = a.findViewById(R.id.bottomBar);
            bar.getChildAt(tab).performClick();
        }
    }
}
