/*
 * Tests the safety and sensor detail screens end to end: each test opens a device's screen through
 * SafetyScreens, drives it with clicks or with reports and status messages published on the
 * broker, then waits with SafetyScreens.await until the labels, visibilities or records follow.
 * Commands the screens send are checked by reading the cloud's reported properties back. A fresh
 * SafetyScreens in the @Before step logs in, so every test starts with the device cache filled and
 * the user's .../data subscription in place.
 */
package com.elralio.smarthome.ui.device.safety;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.CloudException;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static com.elralio.smarthome.ui.device.safety.SafetyScreens.assertMore;
import static com.elralio.smarthome.ui.device.safety.SafetyScreens.assertOpened;
import static com.elralio.smarthome.ui.device.safety.SafetyScreens.await;
import static com.elralio.smarthome.ui.device.safety.SafetyScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The safety detail screens, opened as the app opens them from devices that it fetched
 * from the stand-in cloud; commands go out over MQTT and the new state comes back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private SafetyScreens s;

    @Before
    public void login() {
        // The constructor pauses the Choreographer and blocks until the device list and the
        // subscription are in, so each test begins logged in with frames drawn only as await moves
        // the clock.
        s = new SafetyScreens(cloudRule);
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
        // Each row is routed as the device list would route it, so a wrong DeviceRoute mapping
        // fails at the first row that has it.
        for (String[] row : rows) {
            Activity screen = s.route(row[0]);
            assertEquals(row[0], s.cloud.state().devices.get(row[0]).getString("alias"), text(screen, R.id.tv_title));
            assertEquals(row[0], row[1], text(screen, R.id.tv_status));
            // Only rows with a fourth value are checked for a battery label; the others pass null
            // there.
            if (row[3] != null) {
                assertEquals(row[0], row[3], text(screen, R.id.tv_battery));
            }
            // Sends SensorState 1 to raise the alarm, or 0 for DMOR0001, which starts open; for
            // SDWL0001 the args are {"SensorState":1}.
            s.report(row[0], "{\"SensorState\":" + (row[0].equals("DMOR0001") ? 0 : 1) + "}");
            // The new status arrives through the broker and the main looper, so it is polled
            // rather than read at once.
            await(row[0] + " alarm", () -> row[2].equals(text(screen, R.id.tv_status)));

            // The "more" check must run before the record click, as each assertion takes the next
            // started activity in turn.
            assertMore(screen, row[0]);
            screen.findViewById(R.id.layout_record).performClick();
            assertOpened(screen, DeviceRecordActivity.class, row[0]);
        }
    }

    @Test
    public void armButtons_toggleThroughCloud_andYQMute_stopsSelfTest() {
        // the WL types show the arm button; the HW ones hide it
        assertEquals(View.GONE, s.route("SDHW0001").findViewById(R.id.btn_defend).getVisibility());
        // For each arm-capable type, the current mode decides the expected labels and the state
        // after one click.
        for (String id : new String[]{"SDWL0001", "GMWL0001", "HMWL0001", "DMWL0001"}) {
            Activity screen = s.route(id);
            // Read from the cloud before the click, so a device that starts armed is tested by
            // disarming.
            int mode = s.reported(id, "OperationMode");
            assertEquals(id, mode == 0 ? "已撤防" : "已布防", text(screen, R.id.tv_defend));
            assertEquals(id, mode == 0 ? "布防" : "撤防", text(screen, R.id.btn_defend));
            screen.findViewById(R.id.btn_defend).performClick();
            String armed = mode == 0 ? "已布防" : "已撤防";
            await(id + " toggled", () -> armed.equals(text(screen, R.id.tv_defend)));
            // The click's command reached the cloud: with mode 0 the cloud must now hold 1, and
            // with 1 it must hold 0.
            assertEquals(id, 1 - mode, s.reported(id, "OperationMode"));
        }

        Activity yq = s.route("GMYQ0001");
        assertEquals("正在自检", text(yq, R.id.tv_status));
        assertEquals("消音", text(yq, R.id.btn_defend));
        yq.findViewById(R.id.btn_defend).performClick();
        // The mute button hides itself once the cloud's answer comes back; its OperationMode must
        // end at 0.
        await("muted", () -> yq.findViewById(R.id.btn_defend).getVisibility() == View.GONE);
        assertEquals("一切正常", text(yq, R.id.tv_status));
        assertEquals(0, s.reported("GMYQ0001", "OperationMode"));
    }

    @Test
    public void orviboMotionAndButton_showBatteryAndLatestRecords_reloadedOnReport() {
        Activity motion = s.route("HMOR0001");
        assertEquals("35%", text(motion, R.id.tv_battery));
        // The records list loads by its own HTTP call after the screen opens, so its two rows are
        // awaited.
        await("records", () -> Screens.count(motion, R.id.rv_list) == 2);
        assertEquals(View.GONE, motion.findViewById(R.id.layout_no_data).getVisibility());
        // The expected time string comes from the bean's own getTime, so the first row matches
        // however the app formats that timeStamp.
        DeviceRecordBean newest = new DeviceRecordBean();
        newest.timeStamp = 1765890000;
        assertEquals(newest.getTime(), Screens.text(motion, R.id.rv_list, 0, R.id.tv_time));
        // A battery-only report must reach the label as a percentage: 19 shows as 19%.
        s.report("HMOR0001", "{\"BatteryPercentage\":19}");
        await("battery", () -> "19%".equals(text(motion, R.id.tv_battery)));

        Activity button = s.route("EBOR0001");
        assertEquals("96%", text(button, R.id.tv_battery));
        assertEquals(View.VISIBLE, button.findViewById(R.id.layout_battery).getVisibility());
        await("alarm", () -> Screens.count(button, R.id.rv_list) == 1);
        assertEquals("紧急报警", Screens.text(button, R.id.rv_list, 0, R.id.tv_event));
        // the record is gone; a report from the button reloads the records
        s.cloud.state().alarmRecords.removeIf(record -> "EBOR0001".equals(record.getString("thingId")));
        // Any report from the button reloads the records; with the record gone from the cloud, the
        // empty view must replace the list.
        s.report("EBOR0001", "{\"BatteryPercentage\":95}");
        await("no records", () -> button.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, button.findViewById(R.id.rv_list).getVisibility());
        button.findViewById(R.id.layout_record).performClick();
        assertOpened(button, DeviceRecordActivity.class, "EBOR0001");
    }

    @Test
    public void mechanicalArm_opensAndCloses_andShowsPausedAndUnknown() {
        Activity arm = s.route("EMWL0001");
        assertEquals("已关闭", text(arm, R.id.tv_status));
        assertEquals("打开", text(arm, R.id.btn_open));
        arm.findViewById(R.id.btn_open).performClick();
        await("open", () -> "已打开".equals(text(arm, R.id.tv_status)));
        assertEquals("关闭", text(arm, R.id.btn_open));
        arm.findViewById(R.id.btn_open).performClick();
        await("closed", () -> "已关闭".equals(text(arm, R.id.tv_status)));
        // After open and close the cloud holds OperationMode 0 again.
        assertEquals(0, s.reported("EMWL0001", "OperationMode"));

        // OperationMode 2 must show the paused text while keeping the close label; 7 is a value
        // the test expects the screen to show as unknown.
        s.report("EMWL0001", "{\"OperationMode\":2}");
        await("paused", () -> "已暂停".equals(text(arm, R.id.tv_status)));
        assertEquals("关闭", text(arm, R.id.btn_open));
        s.report("EMWL0001", "{\"OperationMode\":7}");
        await("unknown", () -> "状态未知".equals(text(arm, R.id.tv_status)));
        assertMore(arm, "EMWL0001");
    }

    @Test
    public void lightSensorAndSoundLightAlarm_byDeviceIdExtra() {
        // These two screens are opened with the "deviceId" extra rather than through DeviceRoute.
        Activity light = s.open(LightSensorDetailActivity.class, "LSWL0001");
        assertEquals("当前亮度：中", text(light, R.id.tv_status));
        assertEquals("350 Lux", text(light, R.id.tv_value));
        // Brightness 0 swaps the lux value for the no-light view.
        s.report("LSWL0001", "{\"Brightness\":0}");
        await("no light", () -> light.findViewById(R.id.tv_no_light).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, light.findViewById(R.id.tv_value).getVisibility());
        assertMore(light, "LSWL0001");

        Activity alarm = s.open(SoundLightAlarmDetailActivity.class, "ALWL0001");
        assertEquals("无报警", text(alarm, R.id.tv_status));
        View common = alarm.findViewById(R.id.iv_alarm_common);
        View fire = alarm.findViewById(R.id.iv_alarm_fire);
        common.performClick();
        await("common alarm", () -> "报警中".equals(text(alarm, R.id.tv_status)));
        // The chosen alarm kind is drawn at full alpha and the other at half; the zero delta
        // requires exact values.
        assertEquals(1.0f, common.getAlpha(), 0);
        assertEquals(0.5f, fire.getAlpha(), 0);
        fire.performClick();
        // The switch to fire is awaited on alpha, since the status text stays the same between the
        // two alarm kinds.
        await("fire alarm", () -> fire.getAlpha() == 1.0f);
        assertEquals(0.5f, common.getAlpha(), 0);
        alarm.findViewById(R.id.btn_stop_alarm).performClick();
        await("stopped", () -> "无报警".equals(text(alarm, R.id.tv_status)));
        // Stopping the alarm must leave SensorState 0 in the cloud.
        assertEquals(0, s.reported("ALWL0001", "SensorState"));
        assertMore(alarm, "ALWL0001");
    }

    @Test
    public void offlineRemovedAndUnknownDevices() {
        Activity smoke = s.route("SDWL0001");
        Activity light = s.open(LightSensorDetailActivity.class, "LSWL0001");
        // These status messages go only to the broker; the cloud's device records keep their old
        // status.
        s.status("SDWL0001", 0);
        s.status("LSWL0001", 0);
        await("offline", () -> smoke.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE
                && light.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, smoke.findViewById(R.id.layout_device).getVisibility());
        assertEquals(View.GONE, light.findViewById(R.id.layout_device).getVisibility());
        s.status("SDWL0001", 1);
        await("online", () -> smoke.findViewById(R.id.layout_device).getVisibility() == View.VISIBLE);

        // the device leaves the home: its screen closes; an id the cache lacks opens nothing
        JSONObject remove = new JSONObject();
        remove.put("thingId", "SDWL0001");
        remove.put("method", "remove");
        // A "remove" message on the user's .../data topic tells the app the device has left the
        // home.
        s.cloud.broker().publish("biz/user/calvarex/" + s.uId + "/data", remove.toJSONString());
        await("closed", smoke::isFinishing);
        // NOSUCH01 is not in the cache, so open returns the finishing screen without waiting for
        // properties.
        assertTrue(s.open(OrviboHMDetailActivity.class, "NOSUCH01").isFinishing());
        assertTrue(s.open(SoundLightAlarmDetailActivity.class, "NOSUCH01").isFinishing());
    }

    @Test
    public void deviceLeavesWhileItsPropertiesAreOnTheWay_screenJustCloses() {
        // the cloud answers the screen's fetch only once the device has left the home
        CountDownLatch left = new CountDownLatch(1);
        // Answers to /device/properties wait on the latch until it is counted down.
        cloudRule.hold("/device/properties", left);
        // Built directly, not with s.open, whose settle would wait on the held properties call
        // until it times out.
        Activity arm = Robolectric.buildActivity(MechanicalArmDetailActivity.class,
                new Intent().putExtra("deviceId", "EMWL0001")).setup().get();
        JSONObject remove = new JSONObject();
        remove.put("thingId", "EMWL0001");
        remove.put("method", "remove");
        s.cloud.broker().publish("biz/user/calvarex/" + s.uId + "/data", remove.toJSONString());
        await("closed", arm::isFinishing);
        // Releasing the answer only after the screen has closed, then settling, runs its callback
        // on a finished screen, which must stay finishing.
        left.countDown();
        SafetyScreens.settle();
        assertTrue(arm.isFinishing());
    }

    @Test
    public void failedCalls_keepCachedState_andRecordErrorIsShown() {
        s.route("DMOR0001");
        // the cloud no longer knows the device: the next screen keeps what the cache holds
        s.cloud.state().reported.remove("DMOR0001");
        Activity again = s.route("DMOR0001");
        // Settling lets the failed properties fetch finish, so the cached open state and 15%
        // battery are what is checked.
        SafetyScreens.settle();
        assertEquals("已打开", text(again, R.id.tv_status));
        assertEquals("15%", text(again, R.id.tv_battery));

        // Every alarm-record request now fails with this code and message; the screen is expected
        // to toast the message.
        s.cloud.route("/record/alarm", request -> {
            throw new CloudException("50001", "服务器繁忙");
        });
        // Clears earlier toasts so the await can only match one from this screen.
        ShadowToast.reset();
        Activity motion = s.route("HMOR0001");
        await("error toast", () -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load the list has no rows.
        assertEquals(0, Screens.count(motion, R.id.rv_list));
    }
}
