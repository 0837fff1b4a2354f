/*
 * Covers the timer list on MainActivity's home tab and the timer form: toggling the seeded timer's
 * switch, adding a timer with a time, three weekdays and an action, and editing the seeded timer
 * S0003. Timers are the cloud's type-1 list. WeekPickerView numbers days 0 for Monday to 6 for
 * Sunday, while the saved cron uses 0 for Sunday, as the expected crons below show.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.automation.AutomationScreens;
import com.elralio.smarthome.ui.automation.DeviceAbilityFragment;
import com.elralio.smarthome.ui.automation.view.WeekPickerView;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import static com.elralio.smarthome.ui.automation.AutomationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The timers: TimingFragment in the home tab and AddTimingActivity (AddTimingFragment,
 * WeekPickerView, CronExpresionHelper) against the stand-in cloud, whose seed has one timer,
 * 起床 at 7:30 on workdays ("30 7 * * 1,2,3,4,5").
 */
@RunWith(RobolectricTestRunner.class)
public class AddTimingActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    @Test
    public void timingList_showsTimeAndDays_andItsSwitchTurnsTheTimerOffAndOn() {
        login(cloudRule);
        RecyclerView rv = list(fragment(screens.open(MainActivity.class), TimingFragment.class), R.id.rv_list);
        // The row's tv_name shows the time, not the timer's name. The name 起床 appears in tv_desc
        // after the days.
        assertEquals(Arrays.asList("07:30"), names(rv, 1));
        assertEquals("工作日 起床", text(row(rv, 0), R.id.tv_desc));

        // The switch view is taken from one layout pass. Clicking it twice must set enable to 0
        // and then back to 1 on the cloud, each polled through the type-1 list.
        View enable = row(rv, 0).findViewById(R.id.switch_enable);
        enable.performClick();
        CloudRule.waitFor("the timer off", () -> cloudList(1).get(0).enable == 0);
        enable.performClick();
        CloudRule.waitFor("the timer on", () -> cloudList(1).get(0).enable == 1);
    }

    @Test
    public void newTimer_savesItsTimeAndWeekdaysAsCron_andIsListed() {
        login(cloudRule);
        RecyclerView timers = list(fragment(screens.open(MainActivity.class), TimingFragment.class), R.id.rv_list);
        names(timers, 1);
        AddTimingActivity activity = screens.open(AddTimingActivity.class);
        AddTimingFragment form = fragment(activity, AddTimingFragment.class);
        // A new form starts with the default name 定时任务. The test keeps it, and it later shows in
        // the row's description.
        assertEquals("定时任务", text(form.getView(), R.id.et_name));

        TimePicker time = form.getView().findViewById(R.id.time_picker);
        // 22:05 is written as minute 5, hour 22 in the cron.
        time.setHour(22);
        time.setMinute(5);
        WeekPickerView week = form.getView().findViewById(R.id.week_picker);
        // Children 0, 2 and 6 map to cron days 1, 3 and 0, which are saved sorted as 0,1,3.
        for (int day : new int[]{0, 2, 6}) {
            week.getChildAt(day).performClick(); // 周一, 周三, 周日
        }
        form.getView().findViewById(R.id.btn_add_action).performClick();
        DeviceAbilityFragment picker = fragment(activity, DeviceAbilityFragment.class);
        // The action goes to the curtain device, whose thingId ICWL0001 is checked below.
        clickRow(list(picker, R.id.rv_list), "卧室窗帘");
        clickRow(list(picker, R.id.rv_list), "窗帘:打开");
        clickTitleRight(form);

        CloudRule.waitFor("the screen to close", activity::isFinishing);
        // The new timer follows 07:30 in the list, and index 1 of the type-1 ids is the new timer.
        assertEquals(Arrays.asList("07:30", "22:05"), names(timers, 2));
        assertEquals("周一 周三 周日 定时任务", text(row(timers, 1), R.id.tv_desc));
        AutomationDetailBean saved = cloudDetail(cloudIds(1).get(1));
        TriggerBean timer = saved.getTriggers().getItems().get(0);
        assertEquals(Arrays.asList(TriggerBean.Timer, "5 22 * * 0,1,3", "ICWL0001"),
                Arrays.asList(timer.uri, timer.cron, saved.getActions().get(0).thingId));
    }

    @Test
    public void editedTimer_showsItsCron_andIsRefusedWithoutAWeekday() {
        login(cloudRule);
        // S0003 is the seeded timer. Once loaded, its cron "30 7 * * 1,2,3,4,5" sets the picker to
        // 7:30 and days 0 to 4.
        AddTimingActivity activity = screens.open(AddTimingActivity.class, new Intent().putExtra("sceneId", "S0003"));
        AddTimingFragment form = fragment(activity, AddTimingFragment.class);
        WeekPickerView week = form.getView().findViewById(R.id.week_picker);
        // The form loads from the cloud after opening, so a non-empty day set means the cron has
        // been applied.
        CloudRule.waitFor("the timer", () -> !week.getData().isEmpty());
        TimePicker time = form.getView().findViewById(R.id.time_picker);
        assertEquals(Arrays.asList(7, 30), Arrays.asList(time.getHour(), time.getMinute()));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), week.getData());

        // Each click on a chosen day toggles it off, leaving no day selected.
        for (int day = 0; day < 5; day++) {
            week.getChildAt(day).performClick();
        }
        clickTitleRight(form);

        // A timer with no day is refused. The form stays open, and the cloud still holds the old
        // cron.
        assertEquals("请选择重复的日期", toast());
        assertFalse(activity.isFinishing());
        assertEquals("30 7 * * 1,2,3,4,5", cloudList(1).get(0).cron);
    }
}
