/*
 * Checks CronExpresionHelper and AutomationBean against each other. buildCron turns an hour, a
 * minute and a WeekPickerView day set into five-field cron text, and parseWeekDays reads the day
 * set back. AutomationBean gives the time and day text the timer list shows, or null for cron it
 * cannot read.
 */
package com.elralio.smarthome.ui.automation.timing;

import com.elralio.smarthome.support.api.bean.automation.AutomationBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The cron text of a timer: week days as WeekPickerView numbers them (0 Monday ... 6 Sunday) to
 * the day field of a linux cron (Monday 1 ... Sunday 0) and back, and the text the timer list
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CronExpresionHelperTest {

    @Test
    public void chosenWeekdays_makeTheCronDayField_andReadBackAsTheSameDaysAndText() {
        assertRoundTrip(days(0, 1, 2, 3, 4), 7, 30, "30 7 * * 1,2,3,4,5", "07:30", "工作日");
        // Saturday 5 and Sunday 6 become 6 and 0, written in ascending order as 0,6.
        assertRoundTrip(days(5, 6), 9, 0, "0 9 * * 0,6", "09:00", "周末");
        assertRoundTrip(days(6), 23, 59, "59 23 * * 0", "23:59", "周日");
        // Sunday's 0 sorts first. A one-digit hour or minute is padded in the time text ("00:05")
        // but not in the cron ("5 0").
        assertRoundTrip(days(0, 2, 6), 0, 5, "5 0 * * 0,1,3", "00:05", "周一 周三 周日");
        // All seven days become *, and * reads back as all seven days.
        assertRoundTrip(days(0, 1, 2, 3, 4, 5, 6), 6, 0, "0 6 * * *", "06:00", "每天");
        // what other writers of cron may send: ranges, and 7 for Sunday
        assertEquals(days(0, 1, 2, 3, 4), CronExpresionHelper.parseWeekDays("0 8 * * 1-5"));
        assertEquals(days(6), CronExpresionHelper.parseWeekDays("0 8 * * 7"));
    }

    @Test
    public void cronTheTimerCannotShow_givesNoTimeOrDays() {
        // Each case fails in its own way: null, empty, four fields, a non-numeric minute, hour 24,
        // minute 60, day 8, a descending range, and a day name.
        for (String cron : Arrays.asList(null, "", "0 8 * *", "x 8 * * 1", "0 24 * * 1", "60 8 * * 1",
                "0 8 * * 8", "0 8 * * 5-1", "0 8 * * mon")) {
            AutomationBean bean = new AutomationBean();
            bean.cron = cron;
            assertNull(cron, bean.getTimeFromCron());
            assertNull(cron, bean.getWeekFromCron());
        }
    }

    /**
     * Checks one case in every direction: days to cron, cron back to days, then the time and day
     * text read through AutomationBean.
     */
    private static void assertRoundTrip(Set<Integer> days, int hour, int minute, String cron, String time, String week) {
        assertEquals(cron, CronExpresionHelper.buildCron(hour, minute, days));
        assertEquals(days, CronExpresionHelper.parseWeekDays(cron));
        AutomationBean bean = new AutomationBean();
        bean.cron = cron;
        assertEquals(Arrays.asList(time, week), Arrays.asList(bean.getTimeFromCron(), bean.getWeekFromCron()));
    }

    private static Set<Integer> days(Integer... days) {
        Set<Integer> set = new TreeSet<>();
        Collections.addAll(set, days);
        return set;
    }
}
