package com.elralio.smarthome.ui.device.lechange;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the camera tests share: logging in until the cameras are in the device cache, opening a
 * screen as the device list (DeviceRoute) or a button opens it, the title, and the entries of the
 * more page.
 */
public final class Cameras {
    private Cameras() {
    }

    /** Logs in and keeps the phone as the login screen does (the Lechange sign-in uses it). */
    public static void login(CloudRule rule) {
        rule.login();
        Preference.getPreferences().saveCurrentAccountID(CloudRule.PHONE);
        CloudRule.waitFor("the cameras in the device list", () -> cache().contains("CMDH0001") && cache().contains("CMHK0001"));
    }

    public static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    /** Opens the device's screen as the device list does; it must be screen. */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(list, cache().get(deviceId));
        return started(list, screen);
    }

    /** Opens the screen that from started last, over from; it must be screen. */
    public static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Screens.background(from);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a Lechange detail screen and waits until its video plays. */
    public static <T extends Activity> T playing(Class<T> screen, String deviceId) {
        final T activity = open(screen, deviceId);
        CloudRule.waitFor("the video", () -> !shown(activity, R.id.layout_connect_info));
        return activity;
    }

    /** The title's "more" (right icon) and the screen it opens, which must be screen. */
    public static <T extends Activity> T more(Activity from, Class<T> screen) {
        ((TitleView) from.findViewById(R.id.title_view)).getRightImage().performClick();
        return started(from, screen);
    }

    /** Taps the more page's entry of that class. */
    public static void entry(Activity more, Class<?> entry) {
        ViewGroup custom = more.findViewById(R.id.layout_custom);
        for (int i = 0; i < custom.getChildCount(); i++) {
            if (entry.isInstance(custom.getChildAt(i))) {
                custom.getChildAt(i).performClick();
                Screens.pass(100);
                return;
            }
        }
        throw new AssertionError("no entry " + entry.getSimpleName());
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
