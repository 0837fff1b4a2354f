/*
 * Shows the family guard screen: one RecyclerView lists a header, the guarded devices, an
 * add-device row and a footer of rule switches, all driven by the FamilyGuardConfigBean held in
 * config. loadConfig fetches that config from ApiClient, and refreshView rebuilds the devices list
 * from its thing ids through the application device cache before redrawing. Adding devices,
 * removing one, toggling a rule and cancelling the guard each build a bean from
 * config.cloneData(), change it and pass it to saveConfig. On success saveConfig hands the edited
 * bean to refreshView; on failure it redraws from the unchanged config. Two activity result
 * launchers, registered in initView, open the add-device and push-type screens with config as the
 * "bean" extra.
 */
package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.common.api.ApiClient;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.dialog.ConfirmDialog;
import com.elralio.smarthome.support.view.dialog.DialogFactory;
import com.elralio.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class FamilyGuardActivity extends BaseActivity {

    private Activity activity;
    private View noDataView;
    private RecyclerView recyclerView;
    private GuardAdapter adapter;
    /**
     * Devices shown as rows 1..n of the adapter; the adapter, the holders and refreshView all
     * share this list, and row positions index into it with an offset of one.
     */
    private final ArrayList<Device> devices = new ArrayList<>();
    /**
     * Guard types found among the listed devices; FooterHolder.bindConfig rebuilds it on each bind
     * to decide which rule rows are visible.
     */
    private final HashSet<Integer> guardTypes = new HashSet<>();
    /**
     * Current config as last loaded or saved; null until loadConfig succeeds, and each edit path
     * checks it before using it.
     */
    private FamilyGuardConfigBean config;
    private ActivityResultLauncher<Object> addDeviceLauncher;    // 添加设备contract
    private ActivityResultLauncher<Object> pushTypeLauncher;   // 通知方式contract
    /**
     * The same tag is used for every showLoading and dismissLoading pair, so each request closes
     * the loading dialog it opened.
     */
    private final String dialogTag = "family_guard";

    @Override
    protected int getContentResId() {
        return R.layout.activity_family_guard;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    public boolean showTitleBar() {
        return false;
    }

    @Override
    protected void initView() {
        activity = this;
        noDataView = findViewById(R.id.layout_no_data);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_add).setOnClickListener(v -> launchAddDevice());
        // 设备列表
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GuardAdapter();
        recyclerView.setAdapter(adapter);
        // 设备列表
        devices.addAll(MainApplication.getApplication().getDeviceCache().getDevices());
        adapter.notifyDataSetChanged();
        // 添加设备
        addDeviceLauncher = registerForActivityResult(new ActivityResultContract<Object, String[]>() {
            @Override
            public Intent createIntent(Context context, Object input) {
                Intent intent = new Intent(activity, FamilyGuardAddDeviceActivity.class);
                intent.putExtra("bean", config);
                return intent;
            }

            @Override
            public String[] parseResult(int resultCode, Intent intent) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    return intent.getStringArrayExtra("thingIds");
                } else {
                    return null;
                }
            }
        }, new ActivityResultCallback<String[]>() {
            @Override
            public void onActivityResult(String[] thingIds) {
                // Nothing happens when config has not loaded or the result is null. Otherwise the
                // returned ids replace the whole thing id list, so a result of two ids leaves
                // exactly those two guarded, and the edited copy is saved.
                if (config != null && thingIds != null) {
                    FamilyGuardConfigBean bean = config.cloneData();
                    bean.getThingIds().clear();
                    bean.getThingIds().addAll(Arrays.asList(thingIds));
                    saveConfig(bean);
                }
            }
        });
        // 通知方式
        pushTypeLauncher = registerForActivityResult(new ActivityResultContract<Object, Integer>() {
            @Override
            public Intent createIntent(Context context, Object input) {
                Intent intent = new Intent(activity, FamilyGuardPushTypeActivity.class);
                intent.putExtra("bean", config);
                return intent;
            }

            // -1 marks a cancelled or empty result; if the result intent lacks the pushType extra,
            // the current config.pushType is returned.
            @Override
            public Integer parseResult(int resultCode, Intent intent) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    return intent.getIntExtra("pushType", config.pushType);
                } else {
                    return -1;
                }
            }
        }, new ActivityResultCallback<Integer>() {
            @Override
            public void onActivityResult(Integer pushType) {
                // The chosen push type is written to config directly and the view is redrawn; this
                // callback does not call saveConfig.
                if (pushType != -1) {
                    config.pushType = pushType;
                    refreshView(config);
                }
            }
        });
        // Loading starts only after the adapter and both launchers exist, because refreshView
        // touches the adapter and the rows it binds can launch either contract.
        loadConfig();
    }

    /**
     * Shared by the top bar button and the add row; the launch input is unused because
     * createIntent reads config.
     */
    private void launchAddDevice() {
        addDeviceLauncher.launch(null);
    }

    /**
     * Shows the loading dialog, then fetches the config. On failure the message is toasted and the
     * view is redrawn from the existing config, which may still be null.
     */
    private void loadConfig() {
        DialogFactory.showLoading(activity, dialogTag);
        ApiClient.getInstance().getFamilyGuardConfig(new CommonApiListener<FamilyGuardConfigBean>() {
            @Override
            public void onFail(int errorCode, String msg) {
                DialogFactory.dismissLoading(activity, dialogTag);
                ToastUtil.show(msg);
                refreshView(config);
            }

            @Override
            public void onSuccess(FamilyGuardConfigBean bean) {
                DialogFactory.dismissLoading(activity, dialogTag);
                refreshView(bean);
            }
        });
    }

    /**
     * Sends the edited bean, which becomes config through refreshView only on success, so a failed
     * save leaves the screen showing the previous config.
     */
    private void saveConfig(FamilyGuardConfigBean bean) {
        DialogFactory.showLoading(activity, dialogTag);
        ApiClient.getInstance().saveFamilyGuardConfig(bean, new CommonApiListener<Object>() {
            @Override
            public void onFail(int errorCode, String msg) {
                DialogFactory.dismissLoading(activity, dialogTag);
                ToastUtil.show(msg);
                refreshView(config);
            }

            @Override
            public void onSuccess(Object o) {
                DialogFactory.dismissLoading(activity, dialogTag);
                refreshView(bean);
            }
        });
    }

    /**
     * Passing null, which happens when loading fails before any success, leaves devices empty and
     * shows the no-data view.
     */
    private void refreshView(FamilyGuardConfigBean bean) {
        // createTime is stamped with the current time when the guard goes from no devices to some.
        // For example, a previous config with 0 ids followed by a saved bean with 2 ids restarts
        // the header's day count from 0.
        if (config != null && config.getThingIds().isEmpty() && !bean.getThingIds().isEmpty()) {
            bean.createTime = System.currentTimeMillis();
        }
        config = bean;
        devices.clear();
        if (config != null) {
            // Ids missing from the device cache are skipped, so the list can be shorter than the
            // config's id list.
            for (String id : config.getThingIds()) {
                Device device = MainApplication.getApplication().getDeviceCache().get(id);
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        // When nothing is guarded, the whole list, header and footer included, is hidden behind
        // the no-data view; notifyDataSetChanged runs only in the visible branch.
        if (devices.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Adapter over the shared devices list with fixed rows around it: the header at 0, devices at
     * 1..n, the add row at n+1 and the footer at n+2.
     */
    class GuardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Return the number of items (header + devices + add + footer)
         */
        @Override
        public int getItemCount() {
            // For example, 2 devices give 5 rows: header 0, devices 1 and 2, add row 3, footer 4.
            return devices.size() + 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;   // header
            } else if (position <= devices.size()) {
                return 1;   // device
            } else if (position == devices.size() + 1) {
                return 2;   // add
            } else {
                return 3;   // footer
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type 2 has no case here because AddDeviceHolder sets its click listener in its
            // constructor and shows no data.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0: {
                    HeaderHolder vh = (HeaderHolder) holder;
                    vh.bindHeader(config);
                    break;
                }
                case 1: {
                    Device device = devices.get(position - 1);
                    DeviceHolder vh = (DeviceHolder) holder;
                    // The adapter position is stored on the cancel button so the holder's click
                    // listener can find the device at position - 1.
                    vh.cancelButton.setTag(position);
                    vh.bindDevice(device);
                    // Only the first device row, position 1, gets the top-rounded background;
                    // later rows use plain white.
                    vh.contentView.setBackgroundResource(position == 1 ? R.drawable.bg_list_item_top : R.color.white);
                    break;
                }
                case 3: {
                    FooterHolder vh = (FooterHolder) holder;
                    vh.bindConfig(config);
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Java checks every case label before default, whatever their order, so only type 1
            // (or any unlisted type) falls to default and gets a DeviceHolder.
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_family_guard_header, parent, false);
                    return new HeaderHolder(view);
                }
                default: {
                    View deviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guard_device, parent, false);
                    return new DeviceHolder(deviceView);
                }
                case 2: {
                    View addView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guard_add_device, parent, false);
                    return new AddDeviceHolder(addView);
                }
                case 3: {
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_family_guard_footer, parent, false);
                    return new FooterHolder(footerView);
                }
            }
        }

    }

    /**
     * Header row: it shows days since createTime, spins the guard image while attached and links
     * to the record screen.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView daysText;
        private ImageView animImage;
        private View recordButton;

        public HeaderHolder(View itemView) {
            super(itemView);
            daysText = itemView.findViewById(R.id.tv_days);
            // 动画转圈
            animImage = itemView.findViewById(R.id.iv_guard_animation);
            // The rotation starts each time the view is attached and is cleared on detach, so a
            // recycled header restarts it and it does not keep running off screen.
            animImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Animation rotate = AnimationUtils.loadAnimation(
                            activity, R.anim.anim_rotate_infinite);
                    rotate.setInterpolator(new LinearInterpolator());
                    v.startAnimation(rotate);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.clearAnimation();
                }
            });
            // 记录页面入口
            recordButton = itemView.findViewById(R.id.btn_record);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FamilyGuardRecordActivity.class);
                    startActivity(intent);
                }
            });

            // The header layout has its own back button, which closes the activity like the one
            // wired in initView.
            itemView.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        }

        public void bindHeader(FamilyGuardConfigBean config) {
            if (config != null) {
                // A createTime below 1000 is treated as unset and shown as "--". Otherwise days
                // are elapsed milliseconds divided by one day and truncated, so 2.5 days shows 2.
                if (config.createTime < 1000) {
                    daysText.setText("--");
                } else {
                    int days = (int) ((System.currentTimeMillis() - config.createTime) / 86400000f);
                    daysText.setText(String.valueOf(days));
                }
            }
        }

    }

    /**
     * Device row: it shows the name, an icon from DeviceInfoMap and the online state, plus a
     * cancel button that removes this one device from the guard.
     */
    class DeviceHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private ImageView iconImage;
        private TextView nameText, statusText, cancelButton;

        public DeviceHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.item_content);
            nameText = itemView.findViewById(R.id.tv_name);
            statusText = itemView.findViewById(R.id.tv_status);
            iconImage = itemView.findViewById(R.id.iv_icon);
            cancelButton = itemView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (config != null) {
                        // Reads the position tagged in onBindViewHolder, removes that device's id
                        // from a bean from cloneData and saves it, so the row disappears only
                        // after the save succeeds.
                        int position = (int) v.getTag();
                        Device device = devices.get(position - 1);
                        FamilyGuardConfigBean bean = config.cloneData();
                        bean.getThingIds().remove(device.deviceId);
                        saveConfig(bean);
                    }
                }
            });
        }

        public void bindDevice(Device device) {
            nameText.setText(device.getAlias());
            iconImage.setImageResource(DeviceInfoMap.getIconByDevice(device));
            setOnlineStatus(device, statusText);
        }

        /**
         * Shows green online text or lighter offline text, chosen by device.isOnLine().
         */
        private void setOnlineStatus(Device device, TextView statusText) {
            if (device.isOnLine()) {
                statusText.setText(R.string.online);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(), R.color.text_green));
            } else {
                statusText.setText(R.string.offline);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(), R.color.text_normal_light));
            }
        }

    }

    /**
     * Add row whose button opens the same add-device screen as the top bar's add button.
     */
    class AddDeviceHolder extends RecyclerView.ViewHolder {
        private View addButton;

        public AddDeviceHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.btn_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchAddDevice();
                }
            });
        }

    }

    /**
     * Footer: five rule switches, the push type entry with its count, and the cancel-guard button.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        private View line1, line2, line3, line4;
        private View rule1Item, rule2Item, rule3Item, rule4Item, rule5Item;
        private SwitchCompat switchRule1, switchRule2, switchRule3, switchRule4, switchRule5;
        private View pushTypeLayout;
        private TextView configCountText;
        private View cancelGuardButton;

        public FooterHolder(View itemView) {
            super(itemView);
            rule1Item = itemView.findViewById(R.id.item_rule1);
            rule2Item = itemView.findViewById(R.id.item_rule2);
            rule3Item = itemView.findViewById(R.id.item_rule3);
            rule4Item = itemView.findViewById(R.id.item_rule4);
            rule5Item = itemView.findViewById(R.id.item_rule5);
            line1 = itemView.findViewById(R.id.line_rule1);
            line2 = itemView.findViewById(R.id.line_rule2);
            line3 = itemView.findViewById(R.id.line_rule3);
            line4 = itemView.findViewById(R.id.line_rule4);
            switchRule1 = itemView.findViewById(R.id.switch_rule1);
            switchRule2 = itemView.findViewById(R.id.switch_rule2);
            switchRule3 = itemView.findViewById(R.id.switch_rule3);
            switchRule4 = itemView.findViewById(R.id.switch_rule4);
            switchRule5 = itemView.findViewById(R.id.switch_rule5);
            // ruleToggleListener is a field initializer, which Java runs before this constructor
            // body, so it is already set when these switches receive it.
            switchRule1.setOnClickListener(ruleToggleListener);
            switchRule2.setOnClickListener(ruleToggleListener);
            switchRule3.setOnClickListener(ruleToggleListener);
            switchRule4.setOnClickListener(ruleToggleListener);
            switchRule5.setOnClickListener(ruleToggleListener);
            pushTypeLayout = itemView.findViewById(R.id.layout_push_type);
            pushTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushTypeLauncher.launch(null);
                }
            });
            configCountText = itemView.findViewById(R.id.tv_config_count);
            // 取消守护
            cancelGuardButton = itemView.findViewById(R.id.btn_cancel_guard);
            cancelGuardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation, then saves a copy of config with no thing ids;
                    // refreshView then shows the no-data view.
                    final ConfirmDialog cd = DialogFactory.createConfirmDialog(activity);
                    cd.setMessage("确认取消守护？").setNegativeButton(
                            R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cd.dismiss();
                                }
                            }
                    ).setPositiveButton(
                            R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cd.dismiss();
                                    if (config != null) {
                                        FamilyGuardConfigBean bean = config.cloneData();
                                        bean.getThingIds().clear();
                                        saveConfig(bean);
                                    }
                                }
                            }
                    ).setPositiveTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.color_guard))
                            .show();
                }
            });
        }

        /**
         * With a null config, every switch is disabled and the rule rows keep their previous
         * visibility and checked state.
         */
        public void bindConfig(FamilyGuardConfigBean config) {
            if (config != null) {
                // Guard types are gathered from the currently listed devices, dropping -1; a rule
                // row shows only if some device has the matching type, with types 1..5 mapping to
                // rows 1..5.
                guardTypes.clear();
                for (Device device : devices) {
                    int guardType = GuardDeviceFilter.getGuardType(device);
                    if (guardType != -1) {
                        guardTypes.add(guardType);
                    }
                }
                rule1Item.setVisibility(guardTypes.contains(1) ? View.VISIBLE : View.GONE);
                rule2Item.setVisibility(guardTypes.contains(2) ? View.VISIBLE : View.GONE);
                rule3Item.setVisibility(guardTypes.contains(3) ? View.VISIBLE : View.GONE);
                rule4Item.setVisibility(guardTypes.contains(4) ? View.VISIBLE : View.GONE);
                rule5Item.setVisibility(guardTypes.contains(5) ? View.VISIBLE : View.GONE);
                // There are only four divider lines, tied to types 1..4; rule 5 has none.
                line1.setVisibility(guardTypes.contains(1) ? View.VISIBLE : View.GONE);
                line2.setVisibility(guardTypes.contains(2) ? View.VISIBLE : View.GONE);
                line3.setVisibility(guardTypes.contains(3) ? View.VISIBLE : View.GONE);
                line4.setVisibility(guardTypes.contains(4) ? View.VISIBLE : View.GONE);

                switchRule1.setEnabled(true);
                switchRule2.setEnabled(true);
                switchRule3.setEnabled(true);
                switchRule4.setEnabled(true);
                switchRule5.setEnabled(true);
                // A switch is on for any value above zero.
                switchRule1.setChecked(config.doorLock > 0);
                switchRule2.setChecked(config.doorMagnetic > 0);
                switchRule3.setChecked(config.powerSwitch > 0);
                switchRule4.setChecked(config.curtain > 0);
                switchRule5.setChecked(config.peopleSensor > 0);

                // The count shown for the push type: 0 gives 0, 3 gives 2, and any other value
                // gives 1.
                configCountText.setText(String.valueOf(config.pushType == 0 ? 0 :
                        (config.pushType == 3 ? 2 : 1)));
            } else {
                switchRule1.setEnabled(false);
                switchRule2.setEnabled(false);
                switchRule3.setEnabled(false);
                switchRule4.setEnabled(false);
                switchRule5.setEnabled(false);
            }
        }

        /**
         * Finds the clicked switch by identity, flips that field on a bean from cloneData and
         * saves it. The flip maps 0 to 1 and any nonzero value to 0, so 2 becomes 0. The switch
         * keeps the state its own click gave it until refreshView rebinds the footer from config.
         */
        private final View.OnClickListener ruleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config != null) {
                    FamilyGuardConfigBean bean = config.cloneData();
                    if (v == switchRule1) {
                        bean.doorLock = (bean.doorLock == 0 ? 1 : 0);
                    } else if (v == switchRule2) {
                        bean.doorMagnetic = (bean.doorMagnetic == 0 ? 1 : 0);
                    } else if (v == switchRule3) {
                        bean.powerSwitch = (bean.powerSwitch == 0 ? 1 : 0);
                    } else if (v == switchRule4) {
                        bean.curtain = (bean.curtain == 0 ? 1 : 0);
                    } else if (v == switchRule5) {
                        bean.peopleSensor = (bean.peopleSensor == 0 ? 1 : 0);
                    }
                    saveConfig(bean);
                }
            }
        };

    }

}
