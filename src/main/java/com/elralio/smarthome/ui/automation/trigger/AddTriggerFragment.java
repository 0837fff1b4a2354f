/*
 * Edits a trigger automation (scene type 2, as TriggerFragment lists them) whose conditions are
 * the entries of detail's trigger list. The add button opens DeviceAbilityFragment with
 * REQUEST_TRIGGER. Its result arrives as JSON, is parsed into a TriggerBean and appended, and
 * showForm then redraws the rows from that list. Deleting a row removes its trigger, and
 * collectForm refuses an automation with no trigger.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;
import com.elralio.smarthome.ui.automation.AutomationRowAdapter;
import com.elralio.smarthome.ui.automation.DeviceAbilityFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The trigger form: the device conditions (from the devices' trigger abilities, through
 * DeviceAbilityFragment) that start the automation, and its actions.
 */
public class AddTriggerFragment extends AutomationEditFragment {
    private View btn_add_condition;
    private AutomationRowAdapter conditionAdapter;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_trigger;
    }

    @Override
    protected int getSceneType() {
        return 2;
    }

    @Override
    protected int getTitleRes(boolean edit) {
        return edit ? R.string.automation_edit_trigger : R.string.automation_add_trigger;
    }

    @Override
    protected String getDefaultName() {
        return getString(R.string.trigger_default_name);
    }

    @Override
    protected void initFormView() {
        btn_add_condition = rootView.findViewById(R.id.btn_add_condition);
        btn_add_condition.setOnClickListener(this);
        RecyclerView rv_conditions = rootView.findViewById(R.id.rv_conditions);
        rv_conditions.setLayoutManager(new LinearLayoutManager(_mActivity));
        // The list sits inside the form's scrolling layout, so it does not scroll on its own.
        rv_conditions.setNestedScrollingEnabled(false);
        conditionAdapter = new AutomationRowAdapter(true, new AutomationRowAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int index, AutomationRowAdapter.Row row) {
            }

            @Override
            public void onRowDelete(int index, AutomationRowAdapter.Row row) {
                // Row data is the TriggerBean itself (see showForm), so that trigger is removed
                // from the list and the rows are rebuilt.
                detail.getTriggers().getItems().remove(row.data);
                showForm();
            }
        });
        rv_conditions.setAdapter(conditionAdapter);
        // Tied to this fragment's lifecycle; each result under REQUEST_TRIGGER adds one more
        // trigger, so picking the same ability twice adds it twice.
        getParentFragmentManager().setFragmentResultListener(DeviceAbilityFragment.REQUEST_TRIGGER, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                detail.getTriggers().getItems().add(JSON.parseObject(result.getString(DeviceAbilityFragment.KEY_RESULT), TriggerBean.class));
                showForm();
            }
        });
    }

    @Override
    protected void showForm() {
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        // The title is the device name built from thingId and deviceNickName; the description is
        // the trigger's des.
        for (TriggerBean trigger : detail.getTriggers().getItems()) {
            rows.add(new AutomationRowAdapter.Row(AutomationRowAdapter.deviceName(trigger.thingId, trigger.deviceNickName), trigger.des, trigger));
        }
        conditionAdapter.setRows(rows);
    }

    @Override
    protected boolean collectForm() {
        // At least one condition is required before the form is accepted.
        if (detail.getTriggers().getItems().isEmpty()) {
            ToastUtil.show(R.string.trigger_condition_empty);
            return false;
        }
        return true;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_add_condition) {
            start(DeviceAbilityFragment.newInstance(DeviceAbilityFragment.REQUEST_TRIGGER));
        } else {
            super.onClickView(view);
        }
    }
}
