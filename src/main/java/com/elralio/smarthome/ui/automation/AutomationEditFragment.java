/*
 * Template for the three automation editors. initView builds the title bar, name field and action
 * list and then calls the subclass's initFormView. initData either seeds a new
 * AutomationDetailBean or loads one from the cloud, and showDetail fills the shared views before
 * the subclass's showForm. Actions live only in detail, and showActions rebuilds the rows after
 * each add or delete. save checks the name and actions, lets collectForm add the subclass's
 * fields, and hands detail to the static save.
 */
package com.elralio.smarthome.ui.automation;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The form shared by the scene, timing and trigger editors: a name, the actions (picked through
 * DeviceAbilityFragment) and saving. With a "sceneId" argument the automation is loaded and edited,
 * without one a new automation is made. A saved automation closes the screen and every list reloads
 * (NotifySceneListRefreshEvent).
 */
public abstract class AutomationEditFragment extends BaseSupportFragment {
    /**
     * Separate tags keep the load dialog and the save dialog apart.
     */
    private static final String GET_DATA = "get_data";
    private static final String SAVE_DATA = "save_data";

    /**
     * Starts empty for a new automation and is replaced by the loaded bean when editing; every
     * show and save reads this field.
     */
    protected AutomationDetailBean detail = new AutomationDetailBean();
    protected TitleView titleView;
    private EditText et_name;
    private View btn_add_action;
    private AutomationRowAdapter actionAdapter;

    /**
     * 0 scene, 1 timing, 2 trigger.
     */
    protected abstract int getSceneType();

    protected abstract int getTitleRes(boolean edit);

    /**
     * Finds the views of the subclass's own part of the form.
     */
    protected abstract void initFormView();

    /**
     * Shows detail in the subclass's own views, after a load or for a new automation.
     */
    protected abstract void showForm();

    /**
     * Puts the subclass's own part of the form into detail; false (after telling the user why)
     * stops the save.
     */
    protected abstract boolean collectForm();

    /**
     * The name a new automation starts with; null leaves the name empty.
     */
    protected String getDefaultName() {
        return null;
    }

    /**
     * Editing is signalled only by a non-null "sceneId" argument, so an empty string still counts
     * as editing.
     */
    protected boolean isEdit() {
        return getArguments() != null && getArguments().getString("sceneId") != null;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(getTitleRes(isEdit()))).enableBack(_mActivity)
                .right(getString(R.string.automation_save), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
        et_name = rootView.findViewById(R.id.et_name);
        btn_add_action = rootView.findViewById(R.id.btn_add_action);
        btn_add_action.setOnClickListener(this);

        RecyclerView rv_actions = rootView.findViewById(R.id.rv_actions);
        rv_actions.setLayoutManager(new LinearLayoutManager(_mActivity));
        rv_actions.setNestedScrollingEnabled(false);
        // Row taps are ignored; a row's delete removes its ActionBean from detail and redraws the
        // list.
        actionAdapter = new AutomationRowAdapter(true, new AutomationRowAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int index, AutomationRowAdapter.Row row) {
            }

            @Override
            public void onRowDelete(int index, AutomationRowAdapter.Row row) {
                // row.data is the ActionBean the row was built from, so List.remove(Object) takes
                // out the first equal action.
                detail.getActions().remove(row.data);
                showActions();
            }
        });
        rv_actions.setAdapter(actionAdapter);

        // Results come through the parent fragment manager under REQUEST_ACTION, with this
        // fragment as lifecycle owner, so they are delivered only while it is at least started.
        getParentFragmentManager().setFragmentResultListener(DeviceAbilityFragment.REQUEST_ACTION, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // The picked action arrives as JSON under KEY_RESULT and is parsed into an
                // ActionBean appended at the end.
                detail.getActions().add(JSON.parseObject(result.getString(DeviceAbilityFragment.KEY_RESULT), ActionBean.class));
                showActions();
            }
        });
        // Subclass views are found last, after the shared ones exist.
        initFormView();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (!isEdit()) {
            // A new automation gets its type and default name before being shown; no request is
            // made.
            detail.sceneType = getSceneType();
            detail.name = getDefaultName();
            showDetail();
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationDetail(getArguments().getString("sceneId"), new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // detail is replaced as a whole by the loaded bean, and the views are refilled
                // from it.
                detail = bean;
                showDetail();
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure showDetail is not called, so the form stays as initView built it.
                ToastUtil.show(message);
            }
        });
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_add_action) {
            start(DeviceAbilityFragment.newInstance(DeviceAbilityFragment.REQUEST_ACTION));
        }
    }

    private void showDetail() {
        et_name.setText(detail.name);
        // The name is set first, then the actions, then the subclass's part, which reads the same
        // detail.
        showActions();
        showForm();
    }

    private void showActions() {
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        for (ActionBean action : detail.getActions()) {
            // Each row shows the device name looked up from the action's thingId and the action's
            // des text, and keeps the action itself as its data.
            rows.add(new AutomationRowAdapter.Row(AutomationRowAdapter.deviceName(action.thingId, null), action.des, action));
        }
        actionAdapter.setRows(rows);
    }

    private void save() {
        String name = et_name.getText().toString().trim();
        // Checks run in order: name, actions, then collectForm, so the subclass is asked only once
        // the shared fields pass.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(R.string.automation_name_empty);
            return;
        }
        if (detail.getActions().isEmpty()) {
            ToastUtil.show(R.string.automation_action_empty);
            return;
        }
        if (!collectForm()) {
            return;
        }
        detail.name = name;
        // The type is set again from the subclass, so a loaded bean is saved with this editor's
        // type.
        detail.sceneType = getSceneType();
        save(_mActivity, detail);
    }

    /**
     * Saves the automation on the cloud (a new one when it has no sceneId); once saved the lists
     * reload and activity closes.
     */
    public static void save(final Activity activity, AutomationDetailBean automation) {
        // Static and based on an activity, so it can be called from any screen that holds the
        // activity; on success the whole activity finishes, not just this fragment.
        DialogUtil.showLoadingDialog(activity, SAVE_DATA);
        AutomationApiUnit.getInstance().postAutomationSave(automation, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(activity, SAVE_DATA);
                ToastUtil.show(R.string.automation_save_success);
                EventBus.getDefault().post(new NotifySceneListRefreshEvent());
                activity.finish();
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(activity, SAVE_DATA);
                ToastUtil.show(message);
            }
        });
    }
}
