package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the climate, curtain and gateway tests share: logging in until the device list and the
 * .../data subscription are there, opening a detail screen the way the device list does, waiting
 * for what a screen shows, and the stand-in cloud's view of a device.
 */
public final class ClimateScreens {
    private ClimateScreens() {
    }

    /** Logs in; returns once the cache holds the area's devices and .../data is subscribed. */
    public static String login(final CloudRule rule) {
        final String uId = rule.login().uId;
        CloudRule.waitFor("device list", () -> cache().contains("ICLG0001"));
        CloudRule.waitFor("subscription to .../data",
                () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
        return uId;
    }

    public static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    /** Opens the device's screen through DeviceRoute, which must lead to that screen. */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        ShadowChoreographer.setPaused(true);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(list, cache().get(deviceId));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(deviceId, screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens a screen that no route names, through its manifest entry and the "deviceId" extra.
     * Frames wait for the clock (else a screen's endless animation, ACMonitorView, never lets idle
     * end), so the waits here move the clock a frame each round.
     */
    public static <T extends Activity> T openById(Class<T> screen, String deviceId) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(screen, new Intent().putExtra("deviceId", deviceId)).setup().get();
    }

    /** Waits until the screen's fetch of the device's properties has filled the cached device. */
    public static void waitLoaded(final String deviceId) {
        waitFor(deviceId + " properties",
                () -> cache().get(deviceId).getThingData().getProperties().getMetadata().getReported() != null);
    }

    /** Runs the main looper and one frame. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** CloudRule.waitFor, a frame at a time. */
    public static void waitFor(String what, final BooleanSupplier condition) {
        CloudRule.waitFor(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity screen, final int id, final String expected) {
        waitFor(screen.getClass().getSimpleName() + " showing " + expected,
                () -> expected.equals(text(screen, id)));
    }

    public static void waitVisibility(final Activity screen, final int id, final int visibility) {
        waitFor(screen.getClass().getSimpleName() + " view visibility " + visibility,
                () -> screen.findViewById(id).getVisibility() == visibility);
    }

    /** The resource the image view was last set from. */
    public static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    public static void waitImage(final Activity screen, final int id, final int resId) {
        waitFor(screen.getClass().getSimpleName() + " image " + resId,
                () -> image(screen.findViewById(id)) == resId);
    }

    /** The row at that position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row whose tv_name shows that name, laid out; null when there is none. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView tv_name = row(list, i).findViewById(R.id.tv_name);
            if (tv_name != null && name.equals(tv_name.getText().toString())) {
                return row(list, i);
            }
        }
        return null;
    }

    /** A reported property's value as the cloud holds it. */
    public static Object reported(StandInCloud cloud, String thingId, String name) {
        JSONObject property = cloud.state().reported.get(thingId).getJSONObject(name);
        return property == null ? null : property.get("value");
    }

    /** Waits until the cloud holds that value of the device's property. */
    public static void waitReported(final StandInCloud cloud, final String thingId, final String name, final Object value) {
        waitFor(thingId + " " + name + "=" + value, () -> value.equals(reported(cloud, thingId, name)));
    }

    /** The title's "more" opens DeviceMoreActivity for the device. */
    public static void assertMoreOpens(Activity screen, String deviceId) {
        ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(deviceId, more.getStringExtra("deviceId"));
    }
}
