/*
 * Lists timer automations (scene type 1) and opens AddTimingActivity to edit them.
 */
package com.elralio.smarthome.ui.automation.timing;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.ui.automation.AutomationListFragment;

/**
 * The timers: each row shows its time, its repeat days and its name.
 */
public class TimingFragment extends AutomationListFragment {

    @Override
    protected int getSceneType() {
        return 1;
    }

    @Override
    protected Class<?> getEditActivity() {
        return AddTimingActivity.class;
    }

    @Override
    protected int getNoDataRes() {
        return R.string.timing_no_data;
    }

    @Override
    protected String getRowName(AutomationBean bean) {
        // Without a time from the cron, the name stands in as the row's title.
        String time = bean.getTimeFromCron();
        return time == null ? bean.name : time;
    }

    @Override
    protected String getRowDesc(AutomationBean bean) {
        String week = bean.getWeekFromCron();
        // The week text goes before the name; without it the description is the name alone.
        return week == null ? bean.name : week + " " + bean.name;
    }
}
