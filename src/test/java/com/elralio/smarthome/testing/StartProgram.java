/*
 * Runs the app from its launcher intent through splash, login and main screen, printing what each
 * shows. Each hand-over works the same way: StartScreens.next waits for the intent the current
 * screen started and builds that activity. Between screens, show prints the visible texts of the
 * activity's window and, once each, any new dialog still showing. That is why shownDialog is kept
 * across calls. The run ends by checking that the logged-in phone number appears on the main
 * window after all three tabs were shown.
 */
package com.elralio.smarthome.testing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.view.bottombar.BottomBar;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.welcome.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The program from its launcher (not part of the normal test run): the stand-in cloud, then the
 * app under Robolectric with MainApplication from its launcher activity; it agrees to the privacy
 * dialog, logs in with the seeded account and prints each screen it reaches with its texts.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    /**
     * CloudRule supplies the cloud and the account whose PHONE and PASSWORD are typed into the
     * login screen below.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void run() {
        MainApplication app = MainApplication.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        // The launcher must resolve to SplashActivity, since the walk below follows the splash's
        // own start of the login screen.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the privacy dialog is
        // then read as the latest dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(splash);
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("    (taps 同意)");
        privacy.findViewById(R.id.btn_dialog_active).performClick();

        // next runs the clock in 100 ms steps until the splash has started an activity, fails if
        // that is not LoginActivity or nothing starts within 60 s, and builds it.
        LoginActivity login = StartScreens.next(splash, LoginActivity.class);
        show(login);
        ((EditText) login.findViewById(R.id.et_login_number)).setText(CloudRule.PHONE);
        ((EditText) login.findViewById(R.id.et_login_psw)).setText(CloudRule.PASSWORD);
        System.out.println("    (enters " + CloudRule.PHONE + " / " + CloudRule.PASSWORD + ", taps 登录)");
        login.findViewById(R.id.btn_login).performClick();

        MainActivity main = StartScreens.next(login, MainActivity.class);
        // The device list comes after the login, so the main screen is only printed once the cache
        // holds at least one device and the alarm view shows.
        StartScreens.until("the home's devices", () -> app.getDeviceCache().getDevices().size() > 0);
        StartScreens.until("the alarms", () -> main.findViewById(R.id.alarm_info_view).isShown());
        String[] tabs = {"首页", "设备", "我的"};
        BottomBar bottomBar = main.findViewById(R.id.bottomBar);
        // Index i of tabs is the bottom bar position set; pass(200) lets the switch lay out before
        // show reads the texts.
        for (int i = 0; i < tabs.length; i++) {
            bottomBar.setCurrentItem(i);
            Screens.pass(200);
            System.out.println("    (tab " + tabs[i] + ")");
            show(main);
        }
        assertTrue(StartScreens.texts(main.getWindow().getDecorView()).contains(CloudRule.PHONE));
    }

    /**
     * The last dialog printed; getLatestDialog keeps returning the same dialog, so without this
     * each show would print it again.
     */
    private Dialog shownDialog;

    private void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("   " + String.join(" | ", StartScreens.texts(activity.getWindow().getDecorView())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("   [dialog] " + String.join(" | ", StartScreens.texts(dialog.getWindow().getDecorView())));
        }
    }
}
