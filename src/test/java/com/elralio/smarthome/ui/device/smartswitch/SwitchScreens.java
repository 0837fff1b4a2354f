package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the switch, socket and dimmer tests share: logging in until the devices and the .../data
 * subscription are there, opening a detail screen the way the device list does, renaming a key,
 * picking a scene in SelectSceneActivity, and the stand-in cloud's view of a device.
 */
public final class SwitchScreens {
    private static String uId;

    private SwitchScreens() {
    }

    /** Logs in and waits for the device list (with this area's devices) and the data subscription. */
    public static void login(final CloudRule rule) {
        uId = rule.login().uId;
        CloudRule.waitFor("device list", () -> cache().contains("SWMS0042"));
        CloudRule.waitFor("subscription to .../data",
                () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    public static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    /** Opens the device's screen as the device list does (DeviceRoute), which must lead to screen. */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(list, cache().get(deviceId));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(deviceId, screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a screen that no route names, through its manifest entry and the "deviceId" extra. */
    public static <T extends Activity> T openById(Class<T> screen, String deviceId) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("deviceId", deviceId)).setup().get();
    }

    /** Waits until the screen's fetch of the device's properties has filled the cached device. */
    public static void waitLoaded(final String deviceId) {
        CloudRule.waitFor(deviceId + " properties",
                () -> cache().get(deviceId).getThingData().getProperties().getMetadata().getReported() != null);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the text view shows that text. */
    public static void waitText(final Activity screen, final int id, final String expected) {
        CloudRule.waitFor(screen.getClass().getSimpleName() + " showing " + expected,
                () -> expected.equals(text(screen, id)));
    }

    /** The resource the image view was last set from. */
    public static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static int id(String name) {
        return MainApplication.getApplication().getResources()
                .getIdentifier(name, "id", MainApplication.getApplication().getPackageName());
    }

    /** Clicks the key's name row and confirms the rename dialog with that name. */
    public static void rename(Activity screen, int nameRowId, String name) {
        click(screen, nameRowId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(name);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
        idle();
    }

    /** The title's "more" opens DeviceMoreActivity for the device. */
    public static void assertMoreOpens(Activity screen, String deviceId) {
        ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(deviceId, more.getStringExtra("deviceId"));
    }

    /**
     * The screen has just opened SelectSceneActivity for key index: runs it, picks the row (0 is
     * "不绑定", then the cloud's scenes) and hands its result back to the screen.
     */
    public static void pickScene(Activity screen, int index, int row) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectSceneActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(index, pick.intent.getIntExtra("index", -1));
        SelectSceneActivity select = Robolectric.buildActivity(SelectSceneActivity.class, pick.intent).setup().get();
        final RecyclerView list = select.findViewById(R.id.rv_list);
        CloudRule.waitFor("the scene list", () -> list.getAdapter().getItemCount() > 0);
        row(list, row).findViewById(R.id.item_content).performClick();
        ((TitleView) select.findViewById(R.id.title_view)).getRightText().performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
    }

    /** The row at that position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A reported property's value as the cloud holds it. */
    public static Object reported(StandInCloud cloud, String thingId, String name) {
        JSONObject property = cloud.state().reported.get(thingId).getJSONObject(name);
        return property == null ? null : property.get("value");
    }

    /** The cloud's endpoint epNum of the device. */
    public static JSONObject endpoint(StandInCloud cloud, String thingId, String epNum) {
        JSONArray endpoints = cloud.state().endpoints.get(thingId);
        for (int i = 0; i < endpoints.size(); i++) {
            if (epNum.equals(endpoints.getJSONObject(i).getString("epNum"))) {
                return endpoints.getJSONObject(i);
            }
        }
        return null;
    }

    /** The device reports properties of its own, as the stand-in publishes a report on .../data. */
    public static void deviceReports(StandInCloud cloud, String thingId, JSONObject args) {
        JSONObject changed = cloud.state().mergeReported(thingId, args);
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data",
                CloudMessages.propertiesChanged(cloud.state().devices.get(thingId), changed));
    }
}
