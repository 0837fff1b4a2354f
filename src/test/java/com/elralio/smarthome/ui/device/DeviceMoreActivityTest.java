package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.DeviceMoreEndpoints;
import com.elralio.smarthome.cloud.MineEndpoints;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.devicemore.*;
import com.elralio.smarthome.ui.device.gateway.add.ZTGatewayAddActivity;
import com.elralio.smarthome.ui.device.lechange.LechangeCameraConfigFragment;
import com.elralio.smarthome.ui.device.lechange.LechangeDefenceConfigFragment;
import com.elralio.smarthome.ui.device.lechange.record.CaptureVideoRecordActivity;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysActivity;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device more page from devices that the app fetched from the stand-in cloud:
 * rename, area, delete, the device information, and the entries DeviceMoreInfoMap gives a type.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMoreActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private StandInCloud cloud;
    /**
     * The application's shared device cache: the page works from it, and the tests compare it with
     * the cloud after each change.
     */
    private final DeviceCache cache = MainApplication.getApplication().getDeviceCache();

    @Before
    public void login() {
        cloud = cloudRule.cloud();
        String uId = cloudRule.login().uId;
        // Waiting for the full count ensures every device a test opens has already reached the
        // cache.
        CloudRule.waitFor("device list", () -> cache.getDevices().size() == cloud.state().devices.size());
        CloudRule.waitFor("subscription", () -> cloud.broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    @Test
    public void info_andRename_reachCloud_emptyNameAndSharedDeviceRefused() {
        DeviceMoreActivity more = open("GWZT0001");
        assertEquals("书房网关", text(more, R.id.tv_device_name));
        assertEquals("厨房", text(more, R.id.tv_device_area));
        more.findViewById(R.id.item_device_info).performClick();
        // Lets the device information section show before its fields are read.
        Screens.pass(50);
        assertEquals("GWZT0001", text(more, R.id.tv_device_id));
        assertEquals("GW_ZT", text(more, R.id.tv_device_type));
        assertEquals("2.1.0", text(more, R.id.tv_soft_version));
        assertEquals("在线", text(more, R.id.tv_status));

        rename(more, "");
        // After time passes, the latest dialog is still the rename EditDialog, so the empty name
        // opened nothing further.
        Screens.pass(50);
        assertTrue("no request", ShadowDialog.getLatestDialog() instanceof EditDialog);
        rename(more, "新网关");
        CloudRule.waitFor("renamed", () -> "新网关".equals(text(more, R.id.tv_device_name)));
        assertEquals("新网关", cloud.state().devices.get("GWZT0001").getString("alias"));
        // The new name must reach both the cloud's alias and the cached device's alias.
        assertEquals("新网关", cache.get("GWZT0001").alias);

        // a shared device: no area row, no entries, no rename
        DeviceMoreActivity shared = open("SCZJ0002");
        assertEquals(View.GONE, shared.findViewById(R.id.item_device_area).getVisibility());
        assertEquals(0, ((LinearLayout) shared.findViewById(R.id.layout_custom)).getChildCount());
        // For a shared device, tapping the name opens no dialog, so the latest dialog stays the
        // same object.
        Dialog before = ShadowDialog.getLatestDialog();
        shared.findViewById(R.id.item_device_name).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void delete_unbindsInCloud_dropsFromCache_andCloses() {
        DeviceMoreActivity more = open("SWZJ0001");
        more.findViewById(R.id.btn_delete_device).performClick();
        // Confirms the delete in the dialog that the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        // The page closes only after the unbind, so the cache and cloud checks below run on the
        // final state.
        CloudRule.waitFor("closed", more::isFinishing);
        assertNull(cache.get("SWZJ0001"));
        assertFalse(cloud.state().devices.containsKey("SWZJ0001"));
    }

    @Test
    public void area_chosenFromTheCloudsAreas_setsDeviceArea() {
        DeviceMoreActivity more = open("SWZJ0001");
        assertEquals("客厅", text(more, R.id.tv_device_area));
        more.findViewById(R.id.item_device_area).performClick();
        // The area list comes from the cloud, which holds three areas.
        CloudRule.waitFor("areas", () -> Screens.count(more, R.id.rv_list) == 3);
        // Row 0 is checked, matching the device's current area "客厅".
        assertEquals(View.VISIBLE, Screens.row(more, R.id.rv_list, 0, R.id.iv_check).getVisibility());
        assertEquals("卧室", ((TextView) Screens.row(more, R.id.rv_list, 1, R.id.tv_name)).getText().toString());
        Screens.clickRow(more, R.id.rv_list, 1, R.id.item_content);
        CloudRule.waitFor("area set", () -> "卧室".equals(text(more, R.id.tv_device_area)));
        // Choosing row 1, "卧室", stores its code A02 in both the cloud and the cache.
        assertEquals("A02", cloud.state().devices.get("SWZJ0001").getString("areaCode"));
        assertEquals("A02", cache.get("SWZJ0001").areaCode);
        Screens.pass(50);
        // Once the area is set, the area fragment has closed.
        assertNull(more.findFragment(com.elralio.smarthome.ui.area.DeviceAreaConfigFragment.class));
    }

    @Test
    public void entries_openTheirScreens() {
        // thingId, entry, screen opened, extra telling what it opens for (key, value)
        Object[][] rows = {
                {"GWZT0001", DeviceMoreWifiConfig.class, ZTGatewayAddActivity.class, "isWifiConfig", true},
                {"GWZT0001", DeviceMoreAPConfig.class, ZTGatewayAddActivity.class, "isAPConfig", true},
                {"LCAH0001", DeviceMoreWifiConfig.class, WozailockAddActivity.class, "isWifiConfig", true},
                {"LCKS0001", DeviceMoreLockKeyManage.class, DTLockKeysActivity.class, "type", "LC_KS"},
                {"LCLS0001", DeviceMoreLockKeyManage.class, LSLockKeysActivity.class, "type", "LC_LS"},
                {"LCKS0001", DeviceMoreUnlockRecord.class, DeviceRecordActivity.class, "eventId", "LockOpenNotification"},
                {"LCKS0001", DeviceMoreDoorbellRecord.class, DeviceRecordActivity.class, "eventId", "DoorbellNotification"},
                {"LCKS0001", DeviceMoreAlarmRecord.class, DeviceRecordActivity.class, "eventId", "AlarmNotification"},
                {"LCAH0001", DeviceMoreLockAbnormal.class, DeviceRecordActivity.class, "eventId", "LockAbnormalNotification"},
                {"LCDH0001", DeviceMoreCaptureVideoRecord.class, CaptureVideoRecordActivity.class, null, null},
        };
        for (Object[] row : rows) {
            // A fresh page per row: entries depend on the device, and each page's shadow records
            // only the activities it started itself.
            DeviceMoreActivity more = open((String) row[0]);
            entry(more, (Class<?>) row[1]).performClick();
            Intent intent = shadowOf(more).getNextStartedActivity();
            assertNotNull(row[0] + " " + row[1], intent);
            assertEquals(row[0] + " " + row[1], ((Class<?>) row[2]).getName(), intent.getComponent().getClassName());
            assertEquals(row[0], intent.getStringExtra("deviceId"));
            if (row[3] != null) {
                // Extras are compared as objects, so both the Boolean true values and the String
                // values go through equals.
                assertEquals(row[0] + " " + row[1], row[4], intent.getExtras().get((String) row[3]));
            }
        }
        // the camera's settings open over the page, back closes them
        DeviceMoreActivity camera = open("CMDH0001");
        entry(camera, DeviceMoreDefenceConfig.class).performClick();
        Screens.pass(50);
        assertNotNull(camera.findFragment(LechangeDefenceConfigFragment.class));
        camera.onBackPressed();
        Screens.pass(50);
        entry(camera, DeviceMoreCameraConfig.class).performClick();
        Screens.pass(50);
        assertNotNull(camera.findFragment(LechangeCameraConfigFragment.class));
    }

    @Test
    public void gatewayPassword_changedThroughCloud() {
        DeviceMoreActivity more = open("GW0001");
        // The check counts two children of layout_custom per entry and expects one entry.
        assertEquals(1, ((LinearLayout) more.findViewById(R.id.layout_custom)).getChildCount() / 2);
        changePassword(more, "654321");
        // The endpoint's password map, keyed by gateway id, shows what the command delivered.
        CloudRule.waitFor("password set", () -> "654321".equals(DeviceMoreEndpoints.of(cloud).passwords.get("GW0001")));
        CloudRule.waitFor("answer shown", () -> ShadowToast.showedToast("密码修改成功"));
    }

    @Test
    public void gatewayPassword_refusedEmptyAndOffline_noAnswerTimesOut() {
        DeviceMoreActivity more = open("GW0001");
        changePassword(more, "");
        assertEquals("密码不能为空", Screens.lastToast());
        // the cloud knows the gateway offline, the app not yet: the command gets no answer
        cloud.state().devices.get("GW0001").put("status", 0);
        changePassword(more, "111111");
        // 31 s of clock time lets the page's wait for an answer run out, and it reports that the
        // device did not respond.
        Screens.pass(31000);
        assertTrue(ShadowToast.showedToast("设备无响应，请稍后重试"));
        // once the app knows it offline it sends nothing
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        CloudRule.waitFor("offline", () -> !cache.get("GW0001").isOnLine());
        changePassword(more, "222222");
        assertEquals("设备已离线", Screens.lastToast());
        // The password is still the starting one, so neither 111111 nor 222222 reached the
        // gateway.
        assertEquals("123456", DeviceMoreEndpoints.of(cloud).passwords.get("GW0001"));
    }

    @Test
    public void curtainReverse_andSmsPush_switchThroughCloud() {
        DeviceMoreActivity curtain = open("ICBT0101");
        SwitchCompat reverse = entry(curtain, DeviceMoreCurtainReverse.class).findViewById(R.id.switch_value);
        // The switch is enabled only once the page has the device's current state.
        CloudRule.waitFor("state", reverse::isEnabled);
        assertFalse(reverse.isChecked());
        reverse.performClick();
        // A tap does not flip the switch; it waits for the device's report of MotorReverse.
        assertFalse("shown state waits for the report", reverse.isChecked());
        CloudRule.waitFor("reversed", reverse::isChecked);
        assertEquals(1, cloud.state().reported.get("ICBT0101").getJSONObject("MotorReverse").getIntValue("value"));

        DeviceMoreActivity sensor = open("DMWL0001");
        SwitchCompat sms = entry(sensor, DeviceMoreSmsPush.class).findViewById(R.id.switch_value);
        CloudRule.waitFor("push state", sms::isEnabled);
        assertTrue(sms.isChecked());
        sms.performClick();
        // A push flag of 0 in the cloud means the SMS setting reached it as off.
        CloudRule.waitFor("sms off", () -> MineEndpoints.of(cloud).typePushFlags.containsValue(0));
        Screens.pass(50);
        assertFalse(sms.isChecked());
    }

    private static DeviceMoreActivity open(String deviceId) {
        Intent intent = new Intent().putExtra("deviceId", deviceId);
        // setup() creates, starts and resumes the page, so its views are ready for the caller.
        return Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup().get();
    }

    private static View entry(Activity more, Class<?> kind) {
        LinearLayout custom = more.findViewById(R.id.layout_custom);
        for (int i = 0; i < custom.getChildCount(); i++) {
            if (kind.isInstance(custom.getChildAt(i))) {
                return custom.getChildAt(i);
            }
        }
        // Fails the test by naming the missing entry class instead of returning null.
        throw new AssertionError("no entry " + kind.getSimpleName());
    }

    private static void rename(Activity more, String name) {
        more.findViewById(R.id.item_device_name).performClick();
        typeAndOk(name);
    }

    private static void changePassword(Activity more, String password) {
        entry(more, DeviceMoreChangePassword.class).performClick();
        typeAndOk(password);
    }

    private static void typeAndOk(String text) {
        // This takes the dialog shown last, so it must be called right after the tap that opens
        // the edit dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(text);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
