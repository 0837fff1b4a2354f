/*
 * Loads the detail of the template from the cloud by its id. The list gets the template's task
 * groups first, then one row per action, labelled with the device's name and the action's
 * description. create turns the loaded actions into a new scene of type 0 with the template's name
 * and icon, and passes it to AutomationEditFragment.save.
 */
package com.elralio.smarthome.ui.automation.template;

import android.os.Bundle;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailTaskBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;
import com.elralio.smarthome.ui.automation.AutomationRowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene template ("templateBean" argument): what it does with which of the home's devices, as the
 * cloud fills it in, and a button that saves it as a new scene.
 */
public class SceneTemplateFragment extends TemplateFragment {
    /**
     * Null until the detail request succeeds, and it stays null after a failure.
     */
    private TemplateDetailBean detailBean;

    @Override
    protected AutomationRowAdapter.OnRowClickListener getRowClickListener() {
        // The rows are only shown here; the null listener makes the adapter ignore taps.
        return null;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getSceneTemplateDetail(templateBean.id, new CommonApiListener<TemplateDetailBean>() {
            @Override
            public void onSuccess(TemplateDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = bean;
                List<AutomationRowAdapter.Row> rows = new ArrayList<>();
                for (TemplateDetailTaskBean task : bean.getTemplateTypes()) {
                    // The description is filled from the template_task_desc string with the task's
                    // description and its total.
                    rows.add(new AutomationRowAdapter.Row(task.name, getString(R.string.template_task_desc, task.des, task.total), task));
                }
                for (ActionBean action : bean.getActions()) {
                    // A null fallback makes the label the thing id itself when the device is not
                    // in the cache.
                    rows.add(new AutomationRowAdapter.Row(AutomationRowAdapter.deviceName(action.thingId, null), action.des, action));
                }
                adapter.setRows(rows);
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    @Override
    protected void create() {
        // Saving is refused while the detail is still loading, after it failed, or when it has no
        // actions, which covers a template that matches none of the home's devices.
        if (detailBean == null || detailBean.getActions().isEmpty()) {
            ToastUtil.show(R.string.template_no_device);
            return;
        }
        AutomationDetailBean scene = new AutomationDetailBean();
        scene.name = templateBean.name;
        scene.icon = templateBean.icon;
        scene.sceneType = 0;
        // The new scene takes the same actions list object that the detail bean holds.
        scene.actions = detailBean.getActions();
        AutomationEditFragment.save(_mActivity, scene);
    }
}
