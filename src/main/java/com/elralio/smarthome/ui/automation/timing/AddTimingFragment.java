/*
 * Edits a timer automation, using scene type 1 as TimingFragment's list does. showForm reads the
 * hour, minute and week days out of the first Timer trigger's cron text. collectForm writes them
 * back into that trigger, adding one when the automation has none, and refuses the form while no
 * week day is picked.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.widget.TimePicker;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;
import com.elralio.smarthome.ui.automation.view.WeekPickerView;

import java.util.Set;

/**
 * The timer form: the time, the week days it repeats on (WeekPickerView) and the actions. The time
 * and days are kept as the cron text of the automation's timer trigger.
 */
public class AddTimingFragment extends AutomationEditFragment {
    private TimePicker time_picker;
    private WeekPickerView week_picker;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_timing;
    }

    @Override
    protected int getSceneType() {
        return 1;
    }

    @Override
    protected int getTitleRes(boolean edit) {
        return edit ? R.string.automation_edit_timing : R.string.automation_add_timing;
    }

    @Override
    protected String getDefaultName() {
        return getString(R.string.timing_default_name);
    }

    @Override
    protected void initFormView() {
        time_picker = rootView.findViewById(R.id.time_picker);
        // 24-hour display only; getHour gives 0 to 23 either way, the range buildCron writes.
        time_picker.setIs24HourView(true);
        week_picker = rootView.findViewById(R.id.week_picker);
    }

    /**
     * The automation's timer trigger; null when it has none yet.
     */
    private TriggerBean findTimer() {
        // Only the first trigger with the Timer uri is used; any later one is left as it is.
        for (TriggerBean trigger : detail.getTriggers().getItems()) {
            if (TriggerBean.Timer.equals(trigger.uri)) {
                return trigger;
            }
        }
        return null;
    }

    @Override
    protected void showForm() {
        TriggerBean timer = findTimer();
        // A new automation has no timer yet, so the pickers keep their defaults.
        if (timer == null) {
            return;
        }
        int[] time = CronExpresionHelper.parseTime(timer.cron);
        // When the time field can't be read the pickers keep their time, but the week days are
        // still set.
        if (time != null) {
            time_picker.setHour(time[0]);
            time_picker.setMinute(time[1]);
        }
        week_picker.setData(CronExpresionHelper.parseWeekDays(timer.cron));
    }

    @Override
    protected boolean collectForm() {
        Set<Integer> days = week_picker.getData();
        if (days.isEmpty()) {
            ToastUtil.show(R.string.timing_week_empty);
            return false;
        }
        TriggerBean timer = findTimer();
        // Reusing the found trigger keeps an edit from adding a second timer.
        if (timer == null) {
            timer = new TriggerBean();
            timer.uri = TriggerBean.Timer;
            detail.getTriggers().getItems().add(timer);
        }
        // E.g. 7:05 on positions {0, 2} (Monday, Wednesday) gives "5 7 * * 1,3".
        timer.cron = CronExpresionHelper.buildCron(time_picker.getHour(), time_picker.getMinute(), days);
        timer.repeatFlag = 1;
        return true;
    }
}
