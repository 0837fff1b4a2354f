package com.elralio.smarthome.ui.device.safety;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.CloudMessages;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.lzy.okgo.OkGo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the safety and sensor screen tests do: log in, open a device's screen as the app does
 * (DeviceRoute, or the "deviceId" extra), let the device report through the stand-in cloud, and
 * wait with frames drawn.
 */
public class SafetyScreens {
    private static final Duration FRAME = Duration.ofMillis(17);
    public final StandInCloud cloud;
    public final String uId;
    public final DeviceCache cache = MainApplication.getApplication().getDeviceCache();

    /** Logs in and waits for the device list and the MQTT subscription. */
    public SafetyScreens(CloudRule cloudRule) {
        // SafetyMonitorView asks for a frame on every frame: frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        cloud = cloudRule.cloud();
        uId = cloudRule.login().uId;
        Screens.waitForDevices("ENWL0001");
        CloudRule.waitFor("subscription", () -> cloud.broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    /** Opens the device's screen as DeviceRoute does, once its properties came from the cloud. */
    public Activity route(String thingId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(host, cache.get(thingId));
        Intent intent = shadowOf(host).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return waitForProperties(Robolectric.buildActivity(screen, intent).setup().get(), thingId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen with the "deviceId" extra; one for a device the cache lacks is finishing. */
    public Activity open(Class<? extends Activity> screen, String thingId) {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("deviceId", thingId)).setup().get();
        return activity.isFinishing() ? activity : waitForProperties(activity, thingId);
    }

    private Activity waitForProperties(Activity activity, String thingId) {
        await(thingId + " properties",
                () -> cache.get(thingId).getThingData().getProperties().getMetadata().getReported() != null);
        // a device opened before has them already: this screen's own fetch must be in too, or its
        // answer, older than a report that comes meanwhile, would put the older values back
        settle();
        return activity;
    }

    /** The device reports changed properties, as the cloud publishes them. */
    public void report(String thingId, String args) {
        JSONObject changed = cloud.state().mergeReported(thingId, JSON.parseObject(args));
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data",
                CloudMessages.propertiesChanged(cloud.state().devices.get(thingId), changed));
    }

    /** The device goes offline (0) or online (1). */
    public void status(String thingId, int status) {
        JSONObject message = new JSONObject();
        message.put("thingId", thingId);
        message.put("status", status);
        cloud.broker().publish("biz/user/calvarex/" + uId + "/status", message.toJSONString());
    }

    public int reported(String thingId, String name) {
        return cloud.state().reported.get(thingId).getJSONObject(name).getIntValue("value");
    }

    /** Waits until the app's HTTP calls are answered and their callbacks have run. */
    public static void settle() {
        okhttp3.Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        await("HTTP calls", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    /**
     * CloudRule.waitFor with frames: a view that changes holds the main looper's messages back
     * until the next frame draws it, so the clock moves one frame each turn.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title's "more" button opens DeviceMoreActivity for the device. */
    public static void assertMore(Activity screen, String thingId) {
        ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
        assertOpened(screen, DeviceMoreActivity.class, thingId);
    }

    public static void assertOpened(Activity from, Class<?> screen, String thingId) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(thingId, next.getStringExtra("deviceId"));
    }
}
