/*
 * Robolectric tests of the alarm record screens: the list of all records and one device's records.
 * Each test empties the cloud's record list and fills it with records built by record(). It then
 * opens a screen and waits until its list shows the expected count. The same list object
 * afterwards shows what deletes did on the cloud side. Paging is checked by scrolling the list to
 * its end and watching the loading dialog.
 */
package com.elralio.smarthome.ui.record.all;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.elralio.smarthome.testing.Screens.*;
import static org.junit.Assert.*;

/** Alarm records; each test puts its own in the stand-in (around noon UTC: one date a day in most zones). */
@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {
    private static final long DAY1 = 1765800000L;   // 2025-12-15 12:00 UTC
    /**
     * Timestamps are in seconds: DAY2 is 86400 seconds, one day, after DAY1, so its records fall
     * on the next date.
     */
    private static final long DAY2 = DAY1 + 86400;

    private static final int LIST = R.id.rv_list;

    @Rule
    public CloudRule cloudRule = new CloudRule();

    private List<JSONObject> records;

    @Before
    public void login() {
        cloudRule.login();
        // The device list must hold LCDT0001 before the device-record screen opens, as that screen
        // closes for a device it doesn't know.
        waitForDevices("LCDT0001");
        // The cloud's own list, so what the tests add here is what the screens fetch, and deletes
        // on the screen show here.
        records = cloudRule.cloud().state().alarmRecords;
        records.clear();
    }

    /** Newest first, named by the device or else the scene; the delete button removes one. */
    @Test
    public void allRecords_newestFirst_deleteOne() {
        records.add(record("A1", "LCDT0001", "LockOpenNotification", "指纹开锁", DAY1));
        JSONObject scene = record("A2", "", "SceneNotification", "回家 已执行", DAY1 + 60);
        scene.put("sceneName", "回家");
        records.add(scene);
        records.add(record("A3", "DMWL0001", "AlarmNotification", "大门门磁被打开", DAY2));
        // Newest first gives A3, A2, A1: row 0 is named by its device, and row 1, the scene with
        // an empty thing id, by its scene name.
        Activity activity = Robolectric.buildActivity(AllRecordActivity.class).setup().get();
        CloudRule.waitFor("records", () -> count(activity, LIST) == 3);
        assertEquals("DMWL0001", text(activity, LIST, 0, R.id.tv_name));
        assertEquals("回家", text(activity, LIST, 1, R.id.tv_name));

        // Deleting row 1 removes the scene record, and A1 moves up to row 1.
        row(activity, LIST, 1, R.id.btn_delete).performClick();
        CloudRule.waitFor("delete", () -> count(activity, LIST) == 2);
        assertEquals("指纹开锁", text(activity, LIST, 1, R.id.tv_content));
        assertEquals(2, records.size());
        assertFalse(records.contains(scene));
    }

    /** 20 a page, the next asked for at the end of the list; an empty page ends the paging. */
    @Test
    public void allRecords_pageOnScroll_untilAnEmptyPage() {
        // 26 records one second apart: the first page brings 20, the second the remaining 6, the
        // third none.
        for (int i = 0; i < 26; i++) {
            records.add(record("A" + i, "DMWL0001", "AlarmNotification", "大门门磁被打开", DAY1 + i));
        }
        Activity activity = Robolectric.buildActivity(AllRecordActivity.class).setup().get();
        CloudRule.waitFor("first page", () -> count(activity, LIST) == 20);
        scrollToEnd(activity);
        CloudRule.waitFor("second page", () -> count(activity, LIST) == 26);
        scrollToEnd(activity);                      // page 3 is empty
        CloudRule.waitFor("third page", () -> !loading());
        assertEquals(26, count(activity, LIST));

        // An older record added after the empty page is not fetched: once a page came back empty,
        // reaching the end again asks for nothing.
        records.add(record("OLD", "DMWL0001", "AlarmNotification", "大门门磁被打开", DAY1 - 1));
        scrollToEnd(activity);                      // a page 3 asked for again would bring it
        assertFalse(loading());
        assertEquals(26, count(activity, LIST));
    }

    /**
     * One device's records, filtered by event; without an event they are grouped by day (a title
     * above a day's first record, no divider below its last). A device not in the cache closes
     * the screen.
     */
    @Test
    public void deviceRecords_filteredByEvent_groupedByDay() {
        records.add(record("A1", "LCDT0001", "LockOpenNotification", "指纹开锁", DAY1));
        records.add(record("A2", "LCDT0001", "LockAbnormalNotification", "门未锁好", DAY1 + 60));
        records.add(record("A3", "DMWL0001", "AlarmNotification", "大门门磁被打开", DAY1 + 120));
        records.add(record("A4", "LCDT0001", "LockOpenNotification", "密码开锁", DAY2));
        // Only LCDT0001's LockOpenNotification records match, A4 and A1, shown newest first.
        Intent intent = new Intent().putExtra("deviceId", "LCDT0001").putExtra("eventId", "LockOpenNotification");
        Activity unlocks = Robolectric.buildActivity(DeviceRecordActivity.class, intent).setup().get();
        CloudRule.waitFor("unlock records", () -> count(unlocks, LIST) == 2);
        assertEquals("密码开锁", text(unlocks, LIST, 0, R.id.tv_content));
        assertEquals("指纹开锁", text(unlocks, LIST, 1, R.id.tv_content));

        Activity all = Robolectric.buildActivity(DeviceRecordActivity.class,
                new Intent().putExtra("deviceId", "LCDT0001")).setup().get();
        // Without an event all three LCDT0001 records show, in the order A4, A2, A1; A3 belongs to
        // another device.
        CloudRule.waitFor("records", () -> count(all, LIST) == 3);
        AllDeviceRecordAdapter adapter = (AllDeviceRecordAdapter) ((RecyclerView) all.findViewById(LIST)).getAdapter();
        // Per row: A4 and A2 open their days and get date titles, while A1 follows A2 on the same
        // day and gets none; the bottom flags are checked per row the same way.
        boolean[] showDate = {true, true, false};
        boolean[] showBottom = {true, false, true};
        for (int i = 0; i < 3; i++) {
            DeviceRecordBean bean = adapter.getItem(i);
            assertEquals("date " + i, showDate[i], bean.isShowDate);
            assertEquals("bottom " + i, showBottom[i], bean.isShowBottom);
        }
        // Row 0 is A4, so the adapter's date is DAY2's, written year-month-day.
        assertEquals("2025-12-16", adapter.getItem(0).getDate());

        Activity unknown = Robolectric.buildActivity(DeviceRecordActivity.class,
                new Intent().putExtra("deviceId", "NOSUCH")).setup().get();
        assertTrue(unknown.isFinishing());
    }

    private static void scrollToEnd(Activity activity) {
        RecyclerView list = activity.findViewById(LIST);
        // Smooth scrolling is animated, so pass(3000) lets it reach the last row before the caller
        // checks for a new page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        pass(3000);
    }

    /** The loading dialog stays up from a request until its answer. */
    private static boolean loading() {
        // Also false when no dialog was ever shown.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Builds a record as the cloud stores it; thingName repeats thingId, which is why rows show
     * device ids as names, and timeStamp is in seconds.
     */
    private static JSONObject record(String alarmId, String thingId, String eventId, String message, long timeStamp) {
        JSONObject record = new JSONObject();
        record.put("alarmId", alarmId);
        record.put("thingId", thingId);
        record.put("thingName", thingId);
        record.put("eventId", eventId);
        record.put("alarmMessage", message);
        record.put("timeStamp", timeStamp);
        return record;
    }
}
