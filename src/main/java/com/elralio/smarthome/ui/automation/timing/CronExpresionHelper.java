package com.elralio.smarthome.ui.automation.timing;

import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads and writes the linux cron text of a timer ("分 时 日 月 周", TriggerBean.cronType "linux").
 * Week days are exchanged as positions in R.array.week_array: 0 is Monday, 6 is Sunday, as
 * WeekPickerView shows them; in cron Monday is 1 and Sunday 0 (or 7).
 */
public class CronExpresionHelper {

    public interface ParseStringCallback {
        void onResult(String time, String week);

        void onError();
    }

    /**
     * Gives the time as "HH:mm" and the repeat days as text ("每天", "工作日", "周末" or the days'
     * names), or onError when cron is not a timer written by buildCron.
     */
    public static void parseCron(String cron, ParseStringCallback callback) {
        int[] time = parseTime(cron);
        Set<Integer> days = parseWeekDays(cron);
        if (time == null || days == null || days.isEmpty()) {
            callback.onError();
            return;
        }
        callback.onResult(String.format(Locale.getDefault(), "%02d:%02d", time[0], time[1]), getWeekText(days));
    }

    /**
     * {hour, minute}, or null when cron has no fixed time.
     */
    public static int[] parseTime(String cron) {
        String[] fields = split(cron);
        if (fields == null) {
            return null;
        }
        try {
            int minute = Integer.parseInt(fields[0]);
            int hour = Integer.parseInt(fields[1]);
            if (minute < 0 || minute > 59 || hour < 0 || hour > 23) {
                return null;
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The week_array positions of the days cron repeats on, or null when the day field can't be
     * read.
     */
    public static Set<Integer> parseWeekDays(String cron) {
        String[] fields = split(cron);
        if (fields == null) {
            return null;
        }
        Set<Integer> days = new TreeSet<>();
        try {
            for (String part : fields[4].split(",")) {
                int from, to;
                if ("*".equals(part)) {
                    from = 0;
                    to = 6;
                } else if (part.contains("-")) {
                    String[] range = part.split("-");
                    from = Integer.parseInt(range[0]);
                    to = Integer.parseInt(range[1]);
                } else {
                    from = to = Integer.parseInt(part);
                }
                if (from < 0 || to > 7 || from > to) {
                    return null;
                }
                for (int day = from; day <= to; day++) {
                    days.add((day + 6) % 7);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return days;
    }

    /**
     * The cron text for a time repeated on the given week_array positions; every day gives "*".
     */
    public static String buildCron(int hour, int minute, Set<Integer> days) {
        String week;
        if (days.size() >= 7) {
            week = "*";
        } else {
            Set<Integer> cronDays = new TreeSet<>();
            for (Integer position : days) {
                cronDays.add((position + 1) % 7);
            }
            week = TextUtils.join(",", cronDays);
        }
        return minute + " " + hour + " * * " + week;
    }

    public static String getWeekText(Set<Integer> days) {
        MainApplication app = MainApplication.getApplication();
        if (days.size() >= 7) {
            return app.getString(R.string.automation_every_day);
        }
        if (days.size() == 5 && !days.contains(5) && !days.contains(6)) {
            return app.getString(R.string.automation_workday);
        }
        if (days.size() == 2 && days.contains(5) && days.contains(6)) {
            return app.getString(R.string.automation_weekend);
        }
        String[] names = app.getResources().getStringArray(R.array.week_array);
        StringBuilder text = new StringBuilder();
        for (Integer position : new TreeSet<>(days)) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(names[position]);
        }
        return text.toString();
    }

    private static String[] split(String cron) {
        if (TextUtils.isEmpty(cron)) {
            return null;
        }
        String[] fields = cron.trim().split("\\s+");
        return fields.length == 5 ? fields : null;
    }
}
