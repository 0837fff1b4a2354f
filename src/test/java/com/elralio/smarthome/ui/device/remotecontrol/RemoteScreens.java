package com.elralio.smarthome.ui.device.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.CloudMessages;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the remote-control, music and pad tests share: logging in until the devices and the
 * .../data subscription are there, opening a screen as the device list does, what a view shows,
 * the cloud's view of a device and a report or status change the cloud sends.
 */
public final class RemoteScreens {
    private RemoteScreens() {
    }

    public static void login(final CloudRule rule) {
        final String uId = rule.login().uId;
        // the first device list of a test JVM waits for the app's classes to load: up to 30 s
        long end = System.currentTimeMillis() + 30000;
        while (!cache().contains("PDWZ0001")) {
            assertTrue("timed out waiting for the device list", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        CloudRule.waitFor("subscription to .../data",
                () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    public static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    /** Opens the device's screen through DeviceRoute, which must lead to screen. */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(list, cache().get(deviceId));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(deviceId, screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static View tagged(Activity screen, String tag) {
        return screen.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity screen, final int id, final String expected) {
        CloudRule.waitFor(screen.getClass().getSimpleName() + " showing " + expected,
                () -> expected.equals(text(screen, id)));
    }

    /** The resource the image view was last set from. */
    public static int image(Activity screen, int id) {
        return image(screen.findViewById(id));
    }

    public static int image(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A reported property's value as the cloud holds it. */
    public static Object reported(StandInCloud cloud, String thingId, String name) {
        JSONObject property = cloud.state().reported.get(thingId).getJSONObject(name);
        return property == null ? null : property.get("value");
    }

    /** The device reports changed properties ({"Name": value, ...}) through the cloud. */
    public static void report(StandInCloud cloud, String thingId, JSONObject values) {
        JSONObject changed = cloud.state().mergeReported(thingId, values);
        cloud.broker().publish("biz/user/calvarex/" + cloud.state().userId() + "/data",
                CloudMessages.propertiesChanged(cloud.state().devices.get(thingId), changed));
    }

    /** The device goes online (1) or offline (0), as the cloud tells on .../status. */
    public static void status(StandInCloud cloud, String thingId, int status) {
        cloud.state().devices.get(thingId).put("status", status);
        JSONObject message = new JSONObject();
        message.put("thingId", thingId);
        message.put("status", status);
        message.put("timeStamp", System.currentTimeMillis());
        cloud.broker().publish("biz/user/calvarex/" + cloud.state().userId() + "/status", message.toJSONString());
    }

    /** The title's "more" opens DeviceMoreActivity for the device. */
    public static void assertMoreOpens(Activity screen, String deviceId) {
        ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(deviceId, more.getStringExtra("deviceId"));
    }
}
