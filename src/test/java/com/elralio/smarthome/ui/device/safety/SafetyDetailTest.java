package com.elralio.smarthome.ui.device.safety;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.CloudException;
import com.elralio.smarthome.cloud.CloudMessages;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;
import com.lzy.okgo.OkGo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The safety detail screens (issue 7), opened as DeviceRoute opens them from devices that the app
 * fetched from the stand-in cloud; commands go out over MQTT and the state comes back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private static final Duration FRAME = Duration.ofMillis(17);
    private StandInCloud cloud;
    private String uId;
    private final DeviceCache cache = MainApplication.getApplication().getDeviceCache();

    @Before
    public void login() {
        // SafetyMonitorView asks for a frame on every frame: frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        cloud = cloudRule.cloud();
        uId = cloudRule.login().uId;
        CloudRule.waitFor("device list", () -> cache.contains("ENWL0001"));
        CloudRule.waitFor("subscription", () -> cloud.broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    @Test
    public void detectors_showStateAndBattery_followReports_andLeadToMoreAndRecords() {
        // thingId, status, status after SensorState 1 (DM_OR starts open: after 0), battery or null
        String[][] rows = {
                {"SDWL0001", "一切正常", "检测到烟雾", null},
                {"SDHW0001", "一切正常", "检测到烟雾", null},
                {"GMWL0001", "一切正常", "检测到燃气泄漏", null},
                {"GMHW0001", "一切正常", "检测到燃气泄漏", null},
                {"HMWL0001", "一切正常", "有人经过", null},
                {"DMWL0001", "已关闭", "已打开", null},
                {"GMOR0001", "一切正常", "检测到燃气泄漏", null},
                {"SDOR0001", "一切正常", "检测到烟雾", "30%"},
                {"WDOR0001", "一切正常", "检测到浸水", "55%"},
                {"WDYQ0001", "一切正常", "检测到浸水", null},
                {"DMOR0001", "已打开", "已关闭", "15%"},
        };
        for (String[] row : rows) {
            Activity screen = route(row[0]);
            assertEquals(row[0], cloud.state().devices.get(row[0]).getString("alias"), text(screen, R.id.tv_title));
            assertEquals(row[0], row[1], text(screen, R.id.tv_status));
            if (row[3] != null) {
                assertEquals(row[0], row[3], text(screen, R.id.tv_battery));
            }
            report(row[0], "{\"SensorState\":" + (row[0].equals("DMOR0001") ? 0 : 1) + "}");
            await(row[0] + " alarm", () -> row[2].equals(text(screen, R.id.tv_status)));

            ((TitleView) screen.findViewById(R.id.title_view)).getRightImage().performClick();
            assertOpened(screen, DeviceMoreActivity.class, row[0]);
            screen.findViewById(R.id.layout_record).performClick();
            assertOpened(screen, DeviceRecordActivity.class, row[0]);
        }
    }

    @Test
    public void armButtons_toggleThroughCloud_andYQMute_stopsSelfTest() {
        // the WL types show the arm button; the HW ones hide it
        assertEquals(View.GONE, route("SDHW0001").findViewById(R.id.btn_defend).getVisibility());
        for (String id : new String[]{"SDWL0001", "GMWL0001", "HMWL0001", "DMWL0001"}) {
            Activity screen = route(id);
            int mode = reported(id, "OperationMode");
            assertEquals(id, mode == 0 ? "已撤防" : "已布防", text(screen, R.id.tv_defend));
            assertEquals(id, mode == 0 ? "布防" : "撤防", text(screen, R.id.btn_defend));
            screen.findViewById(R.id.btn_defend).performClick();
            String armed = mode == 0 ? "已布防" : "已撤防";
            await(id + " toggled", () -> armed.equals(text(screen, R.id.tv_defend)));
            assertEquals(id, 1 - mode, reported(id, "OperationMode"));
        }

        Activity yq = route("GMYQ0001");
        assertEquals("正在自检", text(yq, R.id.tv_status));
        assertEquals("消音", text(yq, R.id.btn_defend));
        yq.findViewById(R.id.btn_defend).performClick();
        await("muted", () -> yq.findViewById(R.id.btn_defend).getVisibility() == View.GONE);
        assertEquals("一切正常", text(yq, R.id.tv_status));
        assertEquals(0, reported("GMYQ0001", "OperationMode"));
    }

    @Test
    public void orviboMotionAndButton_showBatteryAndLatestRecords_reloadedOnReport() {
        Activity motion = route("HMOR0001");
        assertEquals("35%", text(motion, R.id.tv_battery));
        RecyclerView list = motion.findViewById(R.id.rv_list);
        await("records", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, motion.findViewById(R.id.layout_no_data).getVisibility());
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals("紧急报警", ((TextView) list.getChildAt(0).findViewById(R.id.tv_event)).getText().toString());

        // a new alarm and a report from the device: battery and records follow
        JSONObject record = JSON.parseObject(JSON.toJSONString(cloud.state().alarmRecords.get(cloud.state().alarmRecords.size() - 1)));
        record.put("alarmId", "ALSF0003");
        cloud.state().alarmRecords.add(record);
        report("HMOR0001", "{\"BatteryPercentage\":19}");
        await("reloaded records", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("19%", text(motion, R.id.tv_battery));

        Activity button = route("EBOR0001");
        assertEquals("96%", text(button, R.id.tv_battery));
        assertEquals(View.VISIBLE, button.findViewById(R.id.layout_battery).getVisibility());
        await("no records", () -> button.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, button.findViewById(R.id.rv_list).getVisibility());
        button.findViewById(R.id.layout_record).performClick();
        assertOpened(button, DeviceRecordActivity.class, "EBOR0001");
    }

    @Test
    public void mechanicalArm_opensAndCloses_andShowsPausedAndUnknown() {
        Activity arm = route("EMWL0001");
        assertEquals("已关闭", text(arm, R.id.tv_status));
        assertEquals("打开", text(arm, R.id.btn_open));
        arm.findViewById(R.id.btn_open).performClick();
        await("open", () -> "已打开".equals(text(arm, R.id.tv_status)));
        assertEquals("关闭", text(arm, R.id.btn_open));
        arm.findViewById(R.id.btn_open).performClick();
        await("closed", () -> "已关闭".equals(text(arm, R.id.tv_status)));
        assertEquals(0, reported("EMWL0001", "OperationMode"));

        report("EMWL0001", "{\"OperationMode\":2}");
        await("paused", () -> "已暂停".equals(text(arm, R.id.tv_status)));
        assertEquals("关闭", text(arm, R.id.btn_open));
        report("EMWL0001", "{\"OperationMode\":7}");
        await("unknown", () -> "状态未知".equals(text(arm, R.id.tv_status)));
        ((TitleView) arm.findViewById(R.id.title_view)).getRightImage().performClick();
        assertOpened(arm, DeviceMoreActivity.class, "EMWL0001");
    }

    @Test
    public void lightSensorAndSoundLightAlarm_byDeviceIdExtra() {
        Activity light = open(LightSensorDetailActivity.class, "LSWL0001");
        assertEquals("当前亮度：中", text(light, R.id.tv_status));
        assertEquals("350 Lux", text(light, R.id.tv_value));
        report("LSWL0001", "{\"Brightness\":0}");
        await("no light", () -> light.findViewById(R.id.tv_no_light).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, light.findViewById(R.id.tv_value).getVisibility());

        Activity alarm = open(SoundLightAlarmDetailActivity.class, "ALWL0001");
        assertEquals("无报警", text(alarm, R.id.tv_status));
        View common = alarm.findViewById(R.id.iv_alarm_common);
        View fire = alarm.findViewById(R.id.iv_alarm_fire);
        common.performClick();
        await("common alarm", () -> "报警中".equals(text(alarm, R.id.tv_status)));
        assertEquals(1.0f, common.getAlpha(), 0);
        assertEquals(0.5f, fire.getAlpha(), 0);
        fire.performClick();
        await("fire alarm", () -> fire.getAlpha() == 1.0f);
        assertEquals(0.5f, common.getAlpha(), 0);
        alarm.findViewById(R.id.btn_stop_alarm).performClick();
        await("stopped", () -> "无报警".equals(text(alarm, R.id.tv_status)));
        assertEquals(0, reported("ALWL0001", "SensorState"));
        ((TitleView) alarm.findViewById(R.id.title_view)).getRightImage().performClick();
        assertOpened(alarm, DeviceMoreActivity.class, "ALWL0001");
    }

    @Test
    public void offlineRemovedAndUnknownDevices() {
        Activity smoke = route("SDWL0001");
        Activity light = open(LightSensorDetailActivity.class, "LSWL0001");
        publishStatus("SDWL0001", 0);
        publishStatus("LSWL0001", 0);
        await("offline", () -> smoke.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE
                && light.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, smoke.findViewById(R.id.layout_device).getVisibility());
        assertEquals(View.GONE, light.findViewById(R.id.layout_device).getVisibility());
        publishStatus("SDWL0001", 1);
        await("online", () -> smoke.findViewById(R.id.layout_device).getVisibility() == View.VISIBLE);

        // the device leaves the home: its screen closes; an id the cache lacks opens nothing
        JSONObject remove = new JSONObject();
        remove.put("thingId", "SDWL0001");
        remove.put("method", "remove");
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data", remove.toJSONString());
        await("closed", smoke::isFinishing);
        assertTrue(open(OrviboHMDetailActivity.class, "NOSUCH01").isFinishing());
        assertTrue(open(SoundLightAlarmDetailActivity.class, "NOSUCH01").isFinishing());
    }

    @Test
    public void failedCalls_keepCachedState_andRecordErrorIsShown() {
        route("DMOR0001");
        // the cloud no longer knows the device: the next screen keeps what the cache holds
        cloud.state().reported.remove("DMOR0001");
        Activity again = route("DMOR0001");
        settle();
        assertEquals("已打开", text(again, R.id.tv_status));
        assertEquals("15%", text(again, R.id.tv_battery));

        cloud.route("/record/alarm", request -> {
            throw new CloudException("50001", "服务器繁忙");
        });
        ShadowToast.reset();
        Activity motion = route("HMOR0001");
        await("error toast", () -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) motion.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    /** Opens the device's screen as DeviceRoute does, once its properties came from the cloud. */
    private Activity route(String thingId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRoute.startDetailActivity(host, cache.get(thingId));
        Intent intent = shadowOf(host).getNextStartedActivity();
        return waitForProperties(Robolectric.buildActivity(activityClass(intent), intent).setup().get(), thingId);
    }

    private Activity open(Class<? extends Activity> screen, String thingId) {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("deviceId", thingId)).setup().get();
        return activity.isFinishing() ? activity : waitForProperties(activity, thingId);
    }

    private Activity waitForProperties(Activity activity, String thingId) {
        await(thingId + " properties",
                () -> cache.get(thingId).getThingData().getProperties().getMetadata().getReported() != null);
        return activity;
    }

    /** Waits until the app's HTTP calls are answered and their callbacks have run. */
    private static void settle() {
        okhttp3.Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        await("HTTP calls", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    /**
     * CloudRule.waitFor with frames: a view that changes holds the main looper's messages back
     * until the next frame draws it, so the clock moves one frame each turn.
     */
    private static void await(String what, BooleanSupplier condition) {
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

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The device reports changed properties, as the cloud publishes them. */
    private void report(String thingId, String args) {
        JSONObject changed = cloud.state().mergeReported(thingId, JSON.parseObject(args));
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data",
                CloudMessages.propertiesChanged(cloud.state().devices.get(thingId), changed));
    }

    private void publishStatus(String thingId, int status) {
        JSONObject message = new JSONObject();
        message.put("thingId", thingId);
        message.put("status", status);
        cloud.broker().publish("biz/user/calvarex/" + uId + "/status", message.toJSONString());
    }

    private int reported(String thingId, String name) {
        return cloud.state().reported.get(thingId).getJSONObject(name).getIntValue("value");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertOpened(Activity from, Class<?> screen, String thingId) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(thingId, next.getStringExtra("deviceId"));
    }
}
