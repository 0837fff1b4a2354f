package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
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
 * What the climate, curtain and gateway tests share. Screens open with frames waiting for the
 * clock (else an endless animation, ACMonitorView, never lets the looper go idle), so the waits
 * here move the clock a frame each round.
 */
public final class ClimateScreens {
    private ClimateScreens() {
    }

    /** Logs in; returns once the cache holds the area's devices and .../data is subscribed. */
    public static String login(final CloudRule rule) {
        final String uId = rule.login().uId;
        CloudRule.waitFor("device list", () -> cache().contains("ICLG0001"));
        CloudRule.waitFor("subscription", () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
        return uId;
    }

    public static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    /** Opens the device's screen through DeviceRoute, which must lead to that screen. */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(list, cache().get(deviceId));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(deviceId, screen.getName(), intent.getComponent().getClassName());
        return openById(screen, deviceId);
    }

    /** open, then waitLoaded. */
    public static <T extends Activity> T load(Class<T> screen, String deviceId) {
        T activity = open(screen, deviceId);
        waitLoaded(deviceId);
        return activity;
    }

    /** Opens a screen through its manifest entry and the "deviceId" extra. */
    public static <T extends Activity> T openById(Class<T> screen, String deviceId) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(screen, new Intent().putExtra("deviceId", deviceId)).setup().get();
    }

    /** Waits until the screen's fetch of the device's properties has filled the cached device. */
    public static void waitLoaded(final String deviceId) {
        waitFor(deviceId, () -> cache().get(deviceId).getThingData().getProperties().getMetadata().getReported() != null);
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
        return text(screen.findViewById(id), id);
    }

    /** The text of the view id within view (view itself when it has that id). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity screen, final int id, final String expected) {
        waitFor(expected, () -> expected.equals(text(screen, id)));
    }

    public static void waitVisibility(final Activity screen, final int id, final int visibility) {
        waitFor("visibility " + visibility, () -> screen.findViewById(id).getVisibility() == visibility);
    }

    /** The resource the image view was last set from. */
    public static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static void waitImage(final Activity screen, final int id, final int resId) {
        waitFor("image " + resId, () -> image(screen, id) == resId);
    }

    /** The row at that position, laid out; null while it is not. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The row whose tv_name shows that name; null when there is none. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null && row.findViewById(R.id.tv_name) != null && name.equals(text(row, R.id.tv_name))) {
                return row;
            }
        }
        return null;
    }

    /** A reported property's value as the cloud holds it. */
    public static Object reported(StandInCloud cloud, String thingId, String name) {
        JSONObject property = cloud.state().reported.get(thingId).getJSONObject(name);
        return property == null ? null : property.get("value");
    }

    /**
     * Waits until the cloud holds that value of the device's property and its report has reached
     * the app (a tap before that would be undone by the report, which carries the older values).
     */
    public static void waitReported(final StandInCloud cloud, final String thingId, final String name, final Object value) {
        waitFor(thingId + " " + name, () -> value.equals(reported(cloud, thingId, name)) && value.equals(cached(thingId, name)));
    }

    /** A reported property's value as the app's cached device holds it. */
    private static Object cached(String thingId, String name) {
        String reported = cache().get(thingId).getThingData().getProperties().getMetadata().getReported();
        JSONObject property = reported == null ? null : JSON.parseObject(reported).getJSONObject(name);
        return property == null ? null : property.get("value");
    }

    /** The title's "more" opens DeviceMoreActivity for the device. */
    public static void assertMoreOpens(Activity screen, String deviceId) {
        ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(deviceId, more.getStringExtra("deviceId"));
    }
}
