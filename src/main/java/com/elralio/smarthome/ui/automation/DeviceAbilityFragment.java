/*
 * A two-step picker in one RecyclerView. showDevices fills the list with the cached devices sorted
 * by getSortStr. A tap on a device asks the cloud for that device's action or trigger abilities,
 * and on success showAbilities swaps in one row per ability value. The device field records which
 * step is on screen and steers the back button. Second-step rows carry an ActionBean or
 * TriggerBean as their data, so the click handler tells the two steps apart by whether the data is
 * a Device.
 */
package com.elralio.smarthome.ui.automation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityParamsBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.CompareBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityParamsBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a device of the home and then one of its abilities: an action (REQUEST_ACTION, an
 * ActionBean) or a trigger condition (REQUEST_TRIGGER, a TriggerBean). Each ability lists its values
 * as params; every value is one row. The choice goes back as fastjson text under KEY_RESULT through
 * the fragment result of that request key, and the screen pops.
 */
public class DeviceAbilityFragment extends BaseSupportFragment {
    public static final String REQUEST_ACTION = "automation_action";
    public static final String REQUEST_TRIGGER = "automation_trigger";
    public static final String KEY_RESULT = "result";
    /**
     * The tag that shows the loading dialog, so that the same dialog is dismissed on success or
     * failure.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View layout_no_data;
    private RecyclerView rv_list;
    private AutomationRowAdapter adapter;
    /**
     * The device whose abilities are shown; null while the devices are listed.
     */
    private Device device;

    /**
     * The request string is stored under "request". It decides both which ability API
     * loadAbilities calls and the key under which the result is sent.
     */
    public static DeviceAbilityFragment newInstance(String request) {
        DeviceAbilityFragment fragment = new DeviceAbilityFragment();
        Bundle args = new Bundle();
        args.putString("request", request);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any request other than REQUEST_ACTION, REQUEST_TRIGGER included, is treated as a trigger
     * request.
     */
    private boolean isAction() {
        return REQUEST_ACTION.equals(getArguments().getString("request"));
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device_ability;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // Back from the abilities returns to the devices, back from the devices closes the picker.
        titleView.left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) {
                    showDevices();
                } else {
                    pop();
                }
            }
        });
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AutomationRowAdapter(false, new AutomationRowAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int index, AutomationRowAdapter.Row row) {
                if (row.data instanceof Device) {
                    loadAbilities((Device) row.data);
                } else {
                    Bundle result = new Bundle();
                    // The chosen bean travels as fastjson text and goes to the parent fragment
                    // manager under the same request key the caller passed in, so each caller
                    // receives only its own kind of result.
                    result.putString(KEY_RESULT, JSON.toJSONString(row.data));
                    getParentFragmentManager().setFragmentResult(getArguments().getString("request"), result);
                    pop();
                }
            }

            // Never called: this adapter is made with deletable false, so the delete button stays
            // hidden.
            @Override
            public void onRowDelete(int index, AutomationRowAdapter.Row row) {
            }
        });
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The picker always starts at the device step.
        showDevices();
    }

    @Override
    public void onClickView(View view) {
    }

    private void showDevices() {
        // Clearing device first puts the back button back into "close the picker" mode.
        device = null;
        titleView.title(getString(R.string.automation_select_device));
        // The cache's list is copied so that sorting reorders only this screen's list.
        List<Device> devices = new ArrayList<>(MainApplication.getApplication().getDeviceCache().getDevices());
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.getSortStr().compareTo(o2.getSortStr());
            }
        });
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        for (Device one : devices) {
            rows.add(new AutomationRowAdapter.Row(one.getAlias(), one.getAreaName(), one));
        }
        showRows(rows);
    }

    private void showRows(List<AutomationRowAdapter.Row> rows) {
        adapter.setRows(rows);
        // The empty view covers both steps, a home with no cached devices and a device with no
        // abilities.
        layout_no_data.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * device is set only once the call succeeds, so after a failure the device list stays on
     * screen and back still closes the picker.
     */
    private void loadAbilities(final Device one) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        if (isAction()) {
            AutomationApiUnit.getInstance().getActionAbilities(one.deviceId, new CommonApiListener<ActionAbilityListBean>() {
                @Override
                public void onSuccess(ActionAbilityListBean bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    showAbilities(one, actionRows(one, bean));
                }

                @Override
                public void onFail(int code, String message) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(message);
                }
            });
        } else {
            AutomationApiUnit.getInstance().getTriggerAbilities(one.deviceId, new CommonApiListener<TriggerAbilityListBean>() {
                @Override
                public void onSuccess(TriggerAbilityListBean bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    showAbilities(one, triggerRows(one, bean));
                }

                @Override
                public void onFail(int code, String message) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(message);
                }
            });
        }
    }

    private void showAbilities(Device one, List<AutomationRowAdapter.Row> rows) {
        // Recording the device makes the next back tap return to the device list.
        device = one;
        titleView.title(one.getAlias());
        showRows(rows);
    }

    /**
     * join("Switch", "On") gives "Switch:On"; join("Reboot", null) gives "Reboot".
     */
    private static String join(String name, String value) {
        return TextUtils.isEmpty(value) ? name : name + ":" + value;
    }

    /**
     * Builds one ActionBean row per ability value, with a label such as "Switch:On".
     */
    private static List<AutomationRowAdapter.Row> actionRows(Device one, ActionAbilityListBean bean) {
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        for (ActionAbilityBean ability : bean.getAbilities()) {
            // The params are copied, so the null placeholder added below goes only into this local
            // list.
            List<ActionAbilityParamsBean> params = new ArrayList<>(ability.getParams());
            if (params.isEmpty()) {
                // An ability without values (a service to call) is one row of its own.
                params.add(null);
            }
            for (ActionAbilityParamsBean param : params) {
                ActionBean action = new ActionBean();
                action.thingId = one.deviceId;
                action.identifier = ability.identifier;
                // The URI comes from the value if it has one, else from the ability, else it is
                // SetProperty. For example, a value without a URI under an ability whose URI is
                // empty yields SetProperty.
                action.uri = param != null && !TextUtils.isEmpty(param.uri) ? param.uri
                        : TextUtils.isEmpty(ability.uri) ? ActionBean.SetProperty : ability.uri;
                // Only value rows set a property name and value; a service row carries just the
                // thing id, identifier and URI.
                if (param != null) {
                    action.propertyName = ability.identifier;
                    action.propertyValue = param.identifier;
                }
                // des is both the row label and the text stored in the action.
                action.des = join(ability.name, param == null ? null : param.name);
                rows.add(new AutomationRowAdapter.Row(action.des, null, action));
            }
        }
        return rows;
    }

    /**
     * Builds one TriggerBean row per ability value; an ability without values gives one row with
     * no comparison.
     */
    private static List<AutomationRowAdapter.Row> triggerRows(Device one, TriggerAbilityListBean bean) {
        List<AutomationRowAdapter.Row> rows = new ArrayList<>();
        for (TriggerAbilityBean ability : bean.getAbilities()) {
            // Unlike actionRows, the null placeholder below is added to the list that getParams
            // returns, not to a copy.
            List<TriggerAbilityParamsBean> params = ability.getParams();
            if (params.isEmpty()) {
                // An event without values triggers whenever it is reported.
                params.add(null);
            }
            for (TriggerAbilityParamsBean param : params) {
                TriggerBean trigger = new TriggerBean();
                // An ability without a URI is treated as a property trigger.
                trigger.uri = TextUtils.isEmpty(ability.uri) ? TriggerBean.Property : ability.uri;
                trigger.thingId = one.deviceId;
                trigger.deviceNickName = one.getAlias();
                trigger.identifier = ability.identifier;
                trigger.propertyName = ability.identifier;
                trigger.localizedPropertyName = ability.name;
                if (param != null) {
                    // Each value becomes an equality test of the ability's property against the
                    // value's identifier. The same type and value are written both onto the
                    // trigger's own fields and into its compares list.
                    CompareBean compare = new CompareBean();
                    compare.propertyName = ability.identifier;
                    compare.compareType = "==";
                    compare.compareValue = param.identifier;
                    trigger.compareType = compare.compareType;
                    trigger.compareValue = compare.compareValue;
                    trigger.localizedCompareValueName = param.name;
                    trigger.getCompares().add(compare);
                }
                trigger.des = join(ability.name, param == null ? null : param.name);
                rows.add(new AutomationRowAdapter.Row(trigger.des, null, trigger));
            }
        }
        return rows;
    }
}
