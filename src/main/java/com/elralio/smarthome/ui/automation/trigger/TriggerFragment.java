/*
 * Lists trigger automations (scene type 2) and opens AddTriggerActivity to edit them; each row
 * shows the name and a description.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.ui.automation.AutomationListFragment;

/**
 * The trigger automations: each row shows its name and what it holds.
 */
public class TriggerFragment extends AutomationListFragment {

    @Override
    protected int getSceneType() {
        return 2;
    }

    @Override
    protected Class<?> getEditActivity() {
        return AddTriggerActivity.class;
    }

    @Override
    protected int getNoDataRes() {
        return R.string.trigger_no_data;
    }

    @Override
    protected String getRowName(AutomationBean bean) {
        return bean.name;
    }

    @Override
    protected String getRowDesc(AutomationBean bean) {
        // A non-empty description wins; otherwise the row shows trigger_summary filled with
        // triggerTotal and actionTotal, e.g. 2 triggers and 3 actions.
        if (!TextUtils.isEmpty(bean.description)) {
            return bean.description;
        }
        return MainApplication.getApplication().getString(R.string.trigger_summary, bean.triggerTotal, bean.actionTotal);
    }
}
