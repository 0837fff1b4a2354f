/*
 * Drives the door lock screens under Robolectric against the cloud that CloudRule runs, checking
 * both what each screen shows and what reached the cloud through the LockEndpoints lists (unlocks,
 * keys, partnerRecords, cameraPower). Each test builds a LockScreens from the rule, opens a lock's
 * screen with route or by building the activity, taps views, then polls with await until the
 * screen or those lists reach the expected state, since replies arrive asynchronously. Reports and
 * events sent through LockScreens reach the open screen the way a cloud push would. The click and
 * nameShown helpers at the end keep taps chainable and read key rows only once they exist.
 */
package com.elralio.smarthome.ui.device.lock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.MMLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.record.LSLockRecordActivity;
import com.wulian.sdk.android.ipc.rtcv2.IPCController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.lock.LockScreens.await;
import static com.elralio.smarthome.ui.device.lock.LockScreens.dialog;
import static com.elralio.smarthome.ui.device.lock.LockScreens.dialogText;
import static com.elralio.smarthome.ui.device.lock.LockScreens.edit;
import static com.elralio.smarthome.ui.device.lock.LockScreens.keys;
import static com.elralio.smarthome.ui.device.lock.LockScreens.next;
import static com.elralio.smarthome.ui.device.lock.LockScreens.text;
import static com.elralio.smarthome.ui.device.lock.LockScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The door lock screens against the stand-in cloud's locks (seed-locks.json). */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    /**
     * Every test reaches the cloud through this rule, either via LockScreens or via
     * cloud().state() to change a seeded device before its screen opens.
     */
    @Rule
    public final CloudRule cloudRule = new CloudRule();

    @Test
    public void dtLockShowsStateAndOpensWithThePasswordTypedOnItsKeypad() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = screens.route("LCDT0001");
        assertTrue(screen instanceof DTLockDetailActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_device).getVisibility());
        assertEquals("高", text(screen, R.id.tv_battery));
        assertEquals("未反锁", text(screen, R.id.tv_back_lock));

        // The keypad only appears after btn_unlock, so the await polls until its key views exist
        // before any digit is typed.
        screen.findViewById(R.id.btn_unlock).performClick();
        await("keypad", () -> screen.findViewById(R.id.btn_key_1) != null);
        // No confirm is tapped here: the six digits alone lead to the result dialog and to one
        // recorded unlock, index 0, whose args carry the typed password.
        type(screen, "123456");
        assertEquals("开锁成功", dialogText(R.id.tv_result_title));
        assertEquals("123456", screens.locks.unlocks.get(0).getJSONObject("args").getString("password"));
        // After a success the keypad is removed, so its key view disappears from the screen.
        await("keypad closed", () -> screen.findViewById(R.id.btn_key_1) == null);
    }

    @Test
    public void dtLockWithAWrongPasswordShowsTheFailureAndKeepsItsKeypad() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = screens.route("LCDT0001");
        screen.findViewById(R.id.btn_unlock).performClick();
        await("keypad", () -> screen.findViewById(R.id.btn_key_1) != null);
        // 111111 is not this lock's password, so the result dialog shows the failure title and
        // content.
        type(screen, "111111");
        assertEquals("开锁失败", dialogText(R.id.tv_result_title));
        assertEquals("请确认密码后重试", dialogText(R.id.tv_result_content));
        // Half a second passes before the check, so a keypad that closed after the dialog would be
        // caught; it must still be there for another try.
        Screens.pass(500);
        assertNotNull(screen.findViewById(R.id.btn_key_1));
    }

    @Test
    public void dtLockShowsItsBatteryLevelAndBackLock() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = screens.route("LCDT0001");
        // The label index is the reported level for passes 0 to 2, but the fourth pass reports 7
        // rather than 3: 0 gives 低, 1 and 2 both give 中, and 7 gives 高.
        String[] levels = {"低", "中", "中", "高"};
        for (int level = 0; level < 4; level++) {
            screens.report("LCDT0001", "{\"ElectricitLevel\":" + (level == 3 ? 7 : level) + "}");
            String shown = levels[level];
            // shown is copied per pass because the polled lambda needs an effectively final value.
            await("battery " + level, () -> shown.equals(text(screen, R.id.tv_battery)));
        }
        // The back-lock state arrives as an event rather than a property report; state 1 turns the
        // text to 已反锁.
        screens.event("LCDT0001", "BackLockNotification", "{\"state\":1}");
        await("back lock", () -> "已反锁".equals(text(screen, R.id.tv_back_lock)));
    }

    @Test
    public void offlineLocksShowTheirOfflineView() {
        // The DT lock is marked offline through its device status before its screen opens, so the
        // offline layout is checked at once; the LS lock is marked through its reported Status
        // property instead, and its screen shows offline only after an await.
        cloudRule.cloud().state().devices.get("LCDT0001").put("status", 0);
        cloudRule.cloud().state().mergeReported("LCLS0001", com.alibaba.fastjson.JSON.parseObject("{\"Status\":0}"));
        LockScreens screens = new LockScreens(cloudRule);
        Activity dt = screens.route("LCDT0001");
        assertEquals(View.VISIBLE, dt.findViewById(R.id.layout_offline).getVisibility());
        assertEquals(View.GONE, dt.findViewById(R.id.layout_device).getVisibility());
        Activity ls = screens.route("LCLS0001");
        await("LS status", () -> ls.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ls.findViewById(R.id.layout_device).getVisibility());
    }

    @Test
    public void lsLockListsItsRecordsNewestFirstAndDeletesOne() {
        LockScreens screens = new LockScreens(cloudRule);
        // The detail screen starts the record screen, so next builds it from the intent the detail
        // screen sent.
        Activity records = next(click(screens.route("LCLS0001"), R.id.btn_unlock_record));
        assertTrue(records instanceof LSLockRecordActivity);
        // Three seeded records are listed newest first; rows 0 and 2 are checked against the two
        // ends of that order.
        await("records", () -> Screens.count(records, R.id.rv_list) == 3);
        assertEquals("机械钥匙开锁", Screens.text(records, R.id.rv_list, 0, R.id.tv_content));
        assertEquals("密码开锁", Screens.text(records, R.id.rv_list, 2, R.id.tv_content));

        // Deleting row 0 leaves two rows on screen and two entries in partnerRecords, with alarmId
        // LS0002 now second in the cloud's list.
        Screens.row(records, R.id.rv_list, 0, R.id.btn_delete).performClick();
        await("deleted", () -> Screens.count(records, R.id.rv_list) == 2);
        assertEquals("门锁电量低，请及时更换电池", Screens.text(records, R.id.rv_list, 0, R.id.tv_content));
        assertEquals(2, screens.locks.partnerRecords.size());
        assertEquals("LS0002", screens.locks.partnerRecords.get(1).getString("alarmId"));
    }

    @Test
    public void lsLockRefusesAWrongPasswordOnItsKeypadAndOpensWithItsOwn() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = click(screens.route("LCLS0001"), R.id.btn_unlock);
        // The LS keypad has a btn_confirm, unlike the DT keypad, so digits are only sent when it
        // is tapped.
        await("keypad", () -> screen.findViewById(R.id.btn_confirm) != null);
        type(screen, "87654321");
        click(screen, R.id.btn_confirm);
        assertEquals("开锁失败", dialogText(R.id.tv_result_title));
        Screens.pass(500);
        type(screen, "13572468");
        click(screen, R.id.btn_confirm);
        // Both attempts reach the cloud, so the second unlock is at index 1; waiting on that count
        // first keeps dialogText from reading the earlier failure dialog.
        await("second answer", () -> screens.locks.unlocks.size() == 2);
        assertEquals("开锁成功", dialogText(R.id.tv_result_title));
        assertEquals("13572468", screens.locks.unlocks.get(1).getJSONObject("args").getString("password"));
        await("keypad closed", () -> screen.findViewById(R.id.btn_confirm) == null);
    }

    @Test
    public void lsLockRecordsLoadTheNextPageWhenScrolledToTheEnd() {
        LockScreens screens = new LockScreens(cloudRule);
        // Twenty-four extra records plus the three seeded ones make 27; the first page holds 20,
        // and scrolling to position 19, the last loaded row, makes the screen fetch the remaining
        // 7.
        for (int i = 0; i < 24; i++) {
            JSONObject record = new JSONObject();
            record.put("alarmId", "LSP" + i);
            record.put("thingId", "LCLS0001");
            record.put("eventId", "LockOpenNotification");
            record.put("alarmMessage", "密码开锁");
            // Each record gets its own timestamp by adding i, so no two records share one.
            record.put("timeStamp", 1765600000L + i);
            screens.locks.partnerRecords.add(record);
        }
        Activity records = next(click(screens.route("LCLS0001"), R.id.btn_unlock_record));
        await("first page", () -> Screens.count(records, R.id.rv_list) == 20);
        RecyclerView list = records.findViewById(R.id.rv_list);
        list.smoothScrollToPosition(19);
        await("second page", () -> Screens.count(records, R.id.rv_list) == 27);
        assertEquals("密码开锁", Screens.text(records, R.id.rv_list, 26, R.id.tv_content));
    }

    @Test
    public void mmLockOpensWithoutPasswordAndAddsATemporaryUser() {
        LockScreens screens = new LockScreens(cloudRule);
        // The MM lock unlocks from btn_unlock alone with no keypad, so the recorded unlock's args
        // carry no password.
        Activity screen = click(screens.route("LCMM0001"), R.id.btn_unlock);
        assertEquals("开锁成功", dialogText(R.id.tv_result_title));
        assertNull(screens.locks.unlocks.get(0).getJSONObject("args").getString("password"));

        // The temporary-user screen opens from btn_lock_temp with 3 rows; the title's right button
        // adds one, named through the edit dialog, giving 4 rows with the new name at row 2 and
        // its description shown.
        Activity keys = keys(next(click(screen, R.id.btn_lock_temp)), 3);
        assertTrue(keys instanceof MMLockKeysActivity);
        Screens.clickTitleRight(keys);
        edit("保姆");
        keys(keys, 4);
        assertEquals("保姆", Screens.text(keys, R.id.rv_list, 2, R.id.tv_key_name));
        assertEquals(View.VISIBLE, Screens.row(keys, R.id.rv_list, 2, R.id.tv_key_desc).getVisibility());
        // At the cloud the new key is the second entry for LCMM0001, with keyRole 2 and a window
        // of 24 * 3600 * 1000 = 86,400,000 ms, one day.
        JSONObject added = screens.locks.keys.get("LCMM0001").get(1);
        assertEquals(2, added.getIntValue("keyRole"));
        assertEquals(24 * 3600 * 1000L, added.getLongValue("endTime") - added.getLongValue("startTime"));
    }

    @Test
    public void dtKeysAreGroupedRenamedAndAFailedRemovalShowsTheCloudMessage() {
        LockScreens screens = new LockScreens(cloudRule);
        // The keys screen is built straight from an intent with the deviceId extra. Its 6 rows
        // interleave group headers with keys: row 0 is the password header, row 1 its first key,
        // row 2 the fingerprint header, row 5 a card key.
        Activity keys = keys(Robolectric.buildActivity(DTLockKeysActivity.class,
                new Intent().putExtra("deviceId", "LCDT0001")).setup().get(), 6);
        assertEquals("密码", Screens.text(keys, R.id.rv_list, 0, R.id.tv_key_type));
        assertEquals("爸爸", Screens.text(keys, R.id.rv_list, 1, R.id.tv_key_name));
        assertEquals("指纹", Screens.text(keys, R.id.rv_list, 2, R.id.tv_key_type));
        assertEquals("门卡03", Screens.text(keys, R.id.rv_list, 5, R.id.tv_key_name));

        // A blank name is refused on the screen with a toast; a real name is saved to the cloud's
        // first key for LCDT0001, the one row 1 shows.
        Screens.clickRow(keys, R.id.rv_list, 1, 0);
        edit("  ");
        assertEquals("名称不能为空", Screens.lastToast());
        Screens.clickRow(keys, R.id.rv_list, 1, 0);
        edit("爷爷");
        await("renamed", () -> "爷爷".equals(nameShown(keys, 1)));
        assertEquals("爷爷", screens.locks.keys.get("LCDT0001").get(0).getString("name"));

        // With the cloud's second key removed, row 3, the key just after the fingerprint header,
        // is long-clicked and its removal confirmed; the cloud's failure text must then show as a
        // toast.
        screens.locks.keys.get("LCDT0001").remove(1);
        Screens.pass(600);
        Screens.row(keys, R.id.rv_list, 3, 0).performLongClick();
        dialog(R.id.btn_dialog_active).findViewById(R.id.btn_dialog_active).performClick();
        await("failure", () -> "用户不存在".equals(Screens.lastToast()));
    }

    @Test
    public void cameraLockPlaysItsVideoAndOpensFromItsUnlockPanel() {
        LockScreens screens = new LockScreens(cloudRule);
        // The camera lock's detail opens on btn_play; the video counts as playing once both the
        // play and status layouts are gone.
        Activity screen = click(screens.route("LCKS0001"), R.id.btn_play);
        assertTrue(screen instanceof WLCameraLockDetailActivity);
        await("video", () -> screen.findViewById(R.id.layout_play).getVisibility() == View.GONE
                && screen.findViewById(R.id.layout_status).getVisibility() == View.GONE);
        assertEquals("dev.standin.local", IPCController.getRenderFlag());
        // Starting the video also leaves power 1 recorded for the camera at the cloud.
        assertEquals(Integer.valueOf(1), screens.locks.cameraPower.get("LCKS0001"));

        click(screen, R.id.btn_unlock);
        // The unlock panel is a dialog, so the digits are typed into its window's views rather
        // than the screen's; the recorded unlock carries the password and a 16-character seed.
        type(dialog(R.id.btn_panel_cancel).getWindow().getDecorView(), "654321");
        assertEquals("开锁成功", dialogText(R.id.tv_result_title));
        JSONObject args = screens.locks.unlocks.get(0).getJSONObject("args");
        assertEquals("654321", args.getString("password"));
        assertEquals(16, args.getString("seed").length());
    }

    /** The name the key row at position shows, null while the list has no row there. */
    private static String nameShown(Activity keys, int position) {
        // findViewHolderForAdapterPosition gives null until that row is laid out, so await can
        // poll this without failing on a missing row.
        RecyclerView.ViewHolder holder = ((RecyclerView) keys.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : Screens.text(holder.itemView.findViewById(R.id.tv_key_name));
    }

    /**
     * Returns the same screen so a tap can be chained into next or further calls.
     */
    private static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return screen;
    }
}
