/*
 * Loads a trigger template's detail by templateBean.id and lists its trigger items, then its
 * action items, as rows. A tap on a row picks one of that item's candidate devices from a dialog.
 * Each pick is stored in chosen under the item object, and the rows are rebuilt so the row shows
 * the device. create then turns the template and those picks into a new automation: every trigger
 * item needs a pick, action items without one are dropped, and condition templates are copied as
 * they are. The result goes to AutomationEditFragment.save, and nothing can be created until the
 * detail has loaded.
 */
package com.elralio.smarthome.ui.automation.template;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationTemplateDetailActionItemBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationTemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationTemplateDetailTriggerItemBean;
import com.elralio.smarthome.support.api.bean.automation.CompareBean;
import com.elralio.smarthome.support.api.bean.automation.ConditionBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;
import com.elralio.smarthome.ui.automation.AutomationRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trigger template ("templateBean" argument): its triggers and actions, each offering the home's
 * devices that can fill it (things: objects with thingId and name). Once a device is picked for
 * every trigger and at least one action, the button saves it as a new automation; actions left
 * without a device are left out.
 */
public class TriggerTemplateFragment extends TemplateFragment {
    /**
     * Null until getTriggerTemplateDetail succeeds; create does nothing while it is null, and
     * showRows reads every item from it.
     */
    private AutomationTemplateDetailBean detailBean;
    /**
     * The thingId picked for each trigger or action item of the template.
     */
    private final Map<Object, String> chosen = new HashMap<>();

    @Override
    protected AutomationRowAdapter.OnRowClickListener getRowClickListener() {
        // A row's data is the template item itself (see showRows), so a tap hands that item to the
        // device picker.
        return new AutomationRowAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int index, AutomationRowAdapter.Row row) {
                chooseThing(row.data);
            }

            @Override
            public void onRowDelete(int index, AutomationRowAdapter.Row row) {
            }
        };
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The loading dialog under the GET_DATA tag is dismissed in both callbacks, so it does not
        // stay up after a reply.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getTriggerTemplateDetail(templateBean.id, new CommonApiListener<AutomationTemplateDetailBean>() {
            @Override
            public void onSuccess(AutomationTemplateDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = bean;
                showRows();
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure detailBean stays null and no rows are shown, so the create button
                // does nothing.
                ToastUtil.show(message);
            }
        });
    }

    /**
     * Rebuilds every row from scratch, triggers first and actions after, with the item as row
     * data; it runs after the load and after each pick so the descriptions follow chosen.
     */
    private void showRows() {
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        for (AutomationTemplateDetailTriggerItemBean item : detailBean.getTriggerTemplates()) {
            rows.add(new AutomationRowAdapter.Row(getString(R.string.template_trigger_item, item.tempLate_name), getItemDesc(item, item.things, item.thingTotal), item));
        }
        for (AutomationTemplateDetailActionItemBean item : detailBean.getActionTemplates()) {
            rows.add(new AutomationRowAdapter.Row(getString(R.string.template_action_item, item.tempLate_name), getItemDesc(item, item.things, item.thingTotal), item));
        }
        adapter.setRows(rows);
    }

    /**
     * A picked item shows its device; an unpicked one shows the prompt filled with thingTotal,
     * e.g. 3 candidates gives the template_choose_device text with 3.
     */
    private String getItemDesc(Object item, JSONArray things, int thingTotal) {
        String thingId = chosen.get(item);
        if (thingId != null) {
            return AutomationRowAdapter.deviceName(thingId, thingName(things, thingId));
        }
        return getString(R.string.template_choose_device, thingTotal);
    }

    /**
     * Linear search of things for the entry whose "thingId" equals thingId; null when things is
     * null or has no such entry.
     */
    private static String thingName(JSONArray things, String thingId) {
        if (things != null) {
            for (int i = 0; i < things.size(); i++) {
                JSONObject thing = things.getJSONObject(i);
                if (TextUtils.equals(thingId, thing.getString("thingId"))) {
                    return thing.getString("name");
                }
            }
        }
        return null;
    }

    private void chooseThing(final Object item) {
        // Rows only carry trigger or action items, so anything that is not a trigger item is
        // treated as an action item.
        final JSONArray things = item instanceof AutomationTemplateDetailTriggerItemBean
                ? ((AutomationTemplateDetailTriggerItemBean) item).things
                : ((AutomationTemplateDetailActionItemBean) item).things;
        // With no candidate device there is nothing to pick, so only a toast is shown.
        if (things == null || things.isEmpty()) {
            ToastUtil.show(R.string.template_no_device);
            return;
        }
        // names[i] is built from things[i], so the dialog's which index maps straight back to the
        // same entry in things.
        String[] names = new String[things.size()];
        for (int i = 0; i < things.size(); i++) {
            JSONObject thing = things.getJSONObject(i);
            names[i] = AutomationRowAdapter.deviceName(thing.getString("thingId"), thing.getString("name"));
        }
        new AlertDialog.Builder(_mActivity)
                .setTitle(R.string.automation_select_device)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Putting again replaces an earlier pick for the same item; the rows are
                        // then redrawn to show it.
                        chosen.put(item, things.getJSONObject(which).getString("thingId"));
                        showRows();
                    }
                })
                .show();
    }

    @Override
    protected void create() {
        // Ignores the button until the template detail has loaded.
        if (detailBean == null) {
            return;
        }
        AutomationDetailBean automation = new AutomationDetailBean();
        automation.name = templateBean.name;
        automation.icon = templateBean.icon;
        automation.sceneType = detailBean.sceneType;
        for (AutomationTemplateDetailTriggerItemBean item : detailBean.getTriggerTemplates()) {
            String thingId = chosen.get(item);
            // Every trigger item must have a device; the first one without stops the whole save
            // with a toast, before any action is looked at.
            if (thingId == null) {
                ToastUtil.show(R.string.template_trigger_device_empty);
                return;
            }
            TriggerBean trigger = new TriggerBean();
            trigger.uri = item.uri;
            trigger.thingId = thingId;
            trigger.identifier = item.identifier;
            trigger.localizedProductName = item.product_name;
            trigger.des = item.tempLate_name;
            if (item.compares != null) {
                trigger.compares = item.compares.toJavaList(CompareBean.class);
            }
            // Only the first compare is copied into the trigger's own property, type and value
            // fields; with two compares, the second stays only in the list.
            if (!trigger.getCompares().isEmpty()) {
                CompareBean compare = trigger.getCompares().get(0);
                trigger.propertyName = compare.propertyName;
                trigger.compareType = compare.compareType;
                trigger.compareValue = compare.compareValue;
            }
            automation.getTriggers().getItems().add(trigger);
        }
        // Condition templates need no device and are converted unchanged.
        for (JSONObject condition : detailBean.getConditionTemplates()) {
            automation.getConditions().getItems().add(condition.toJavaObject(ConditionBean.class));
        }
        for (AutomationTemplateDetailActionItemBean item : detailBean.getActionTemplates()) {
            String thingId = chosen.get(item);
            if (thingId == null) {
                // Actions left without a device are skipped rather than failing the save.
                continue;
            }
            ActionBean action = new ActionBean();
            action.uri = item.uri;
            action.thingId = thingId;
            action.identifier = item.identifier;
            action.args = item.args;
            action.des = item.tempLate_name;
            if (ActionBean.SetProperty.equals(item.uri) && item.args != null && !item.args.isEmpty()) {
                // A property action sets the first (and only) property its args name.
                Map.Entry<String, Object> entry = item.args.entrySet().iterator().next();
                action.propertyName = entry.getKey();
                // The value is kept as its String.valueOf text, e.g. a Boolean true becomes
                // "true".
                action.propertyValue = String.valueOf(entry.getValue());
            }
            automation.getActions().add(action);
        }
        // At least one picked action is required: a template with two triggers and three actions,
        // one of them picked, saves two triggers and one action, while none picked stops here with
        // a toast.
        if (automation.getActions().isEmpty()) {
            ToastUtil.show(R.string.automation_action_empty);
            return;
        }
        AutomationEditFragment.save(_mActivity, automation);
    }
}
