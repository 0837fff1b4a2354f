/*
 * Shows and controls an air conditioner found by the "deviceId" intent extra. initView wires the
 * buttons and looks the device up in the app's device cache, finishing if it is missing. It then
 * renders the cached state and requests fresh properties. updateView parses the reported JSON into
 * ACData, stores the power, temperature, mode, wind speed and swing values in fields and sets the
 * matching icons. sendActionMessage derives each command's value from those fields and publishes
 * it. The screen changes only when new reported data arrives, through getDeviceData or a
 * DeviceEvent, and not when a command is sent.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.remotecontrol.RemoteControlCmdHelper;
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;
import com.elralio.smarthome.ui.device.remotecontrol.data.RCDataMapAc;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SamsungCACChildDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_panel;
    private View layout_power_off;

    private View btn_power_on;

    private TextView tv_temperature;

    private ImageView iv_windsweeper;
    private ImageView iv_mode;
    private ImageView iv_wind_speed;

    /**
     * Reassigned from the cache on every DeviceEvent.
     */
    private Device device; //通过deviceId获得的


    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_su;
    }

    @Override
    protected void initView() {
        this.titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_panel = findViewById(R.id.layout_panel);
        layout_power_off = findViewById(R.id.layout_power_off);

        btn_power_on = findViewById(R.id.btn_power_on);
        btn_power_on.setOnClickListener(this);

        tv_temperature = findViewById(R.id.tv_temperature);

        iv_windsweeper = findViewById(R.id.iv_windsweeper);
        iv_mode = findViewById(R.id.iv_mode);
        iv_wind_speed = findViewById(R.id.iv_wind_speed);

        // Each action key in RCDataMapAc.dataMap is matched to a view tagged "btn_" plus the key
        // inside layout_device. Keys with no such view are skipped.
        for (String action : RCDataMapAc.dataMap.keySet()) {
            View button = findButtonByAction(action);
            if (button != null) {
                button.setOnClickListener(rcButtonListener);
            }
        }

        // The activity finishes before updateView when the id is absent or not cached, because
        // updateView dereferences device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Cached state is drawn first so the screen shows values while getDeviceData is pending.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Searches only layout_device, so tagged views elsewhere in the layout are not wired.
     */
    private ImageView findButtonByAction(String action) {
        String tag = "btn_" + action;
        ImageView imageView = layout_device.findViewWithTag(tag);
        return imageView;
    }

    /**
     * Returns the publish result, or false for an unknown action. Values come from the last
     * reported state: power toggles 0 and 1; temperature is sent as the stored value plus or minus
     * one (26 becomes 27 or 25); mode cycles modulo 5 (4 becomes 0); wind speed cycles modulo 4 (3
     * becomes 0); vertical swing toggles 0 and 1.
     */
    private boolean sendActionMessage(String action) {
        if (TextUtils.equals("power", action)) {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createPowerSwitch(device.deviceId, powerSwitch == 0 ? 1 : 0));
        } else if (TextUtils.equals("increase", action)) {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", temperature + 1));
        } else if (TextUtils.equals("decrease", action)) {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", temperature - 1));
        } else if (TextUtils.equals("mode", action)) {
            int value = (workMode + 1) % 5;
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WorkMode", value));
        } else if (TextUtils.equals("wind_speed", action)) {
            int value = (windSpeed + 1) % 4;
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", value));
        } else if (TextUtils.equals("windsweeper", action)) {
            int value = (verticalSwitch + 1) % 2;
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "VerticalSwitch", value));
        }
        return false;
    }

    private View.OnClickListener rcButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View button) {
            // Button tags have the form "btn_<action>"
            String action = ((String) button.getTag()).substring(4);
            // A true result gives haptic feedback and a false one shows a toast. The view itself
            // is not updated here.
            if (sendActionMessage(action)) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    };

    @Override
    public void onClickView(View view) {
        // This button sits in layout_power_off, which is visible only while powerSwitch is 0, so
        // the "power" action sends 1.
        if (view == btn_power_on) {
            if (sendActionMessage("power")) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    }

    /**
     * Success stores the properties on device and re-renders. Failure is ignored, leaving the
     * cached values on screen.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (device == null) {
                    return;
                }
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String errorMsg) {

            }
        });
    }

    /**
     * These hold the last reported values, with defaults until reported data contains each field.
     * sendActionMessage computes the next command from them.
     */
    private int powerSwitch = 0;
    private int workMode = 0;
    private int windSpeed = 0;
    private int verticalSwitch = 0;
    private int temperature = 26;

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // A field missing from the reported JSON keeps its previous value and icon.
        String data = device.getThingData().getProperties().getMetadata().getReported();
        if (data != null) {
            ACData acData = JSON.parseObject(data, ACData.class);
            if (acData.PowerSwitch != null) {
                powerSwitch = acData.PowerSwitch.value;
            }
            if (acData.TargetTemperature != null) {
                temperature = (int) acData.TargetTemperature.value;
                tv_temperature.setText(String.valueOf(temperature));
            }
            if (acData.WorkMode != null) {
                workMode = acData.WorkMode.value;
                // Modes 1 to 4 have their own icons; any other value, including 0, shows the auto
                // icon.
                if (workMode == 1) {
                    iv_mode.setImageResource(R.mipmap.icon_rc_ac_cooling);
                } else if (workMode == 2) {
                    iv_mode.setImageResource(R.mipmap.icon_rc_ac_heating);
                } else if (workMode == 3) {
                    iv_mode.setImageResource(R.mipmap.icon_rc_ac_ventilate);
                } else if (workMode == 4) {
                    iv_mode.setImageResource(R.mipmap.icon_rc_ac_dehumidification);
                } else {
                    iv_mode.setImageResource(R.mipmap.icon_rc_ac_auto);
                }
            }
            if (acData.WindSpeed != null) {
                windSpeed = acData.WindSpeed.value;
                // Speeds 1 to 3 have their own icons; any other value shows the wind0 icon.
                if (windSpeed == 1) {
                    iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind1);
                } else if (windSpeed == 2) {
                    iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind2);
                } else if (windSpeed == 3) {
                    iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind3);
                } else {
                    iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind0);
                }
            }
            if (acData.VerticalSwitch != null) {
                verticalSwitch = acData.VerticalSwitch.value;
                // 0 shows the direction1 icon and any other value shows direction2.
                if (verticalSwitch == 0) {
                    iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction1);
                } else {
                    iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction2);
                }
            }
        }
        // This runs even without reported data, so the default powerSwitch of 0 shows the
        // power-off layout.
        if (powerSwitch == 0) {
            layout_panel.setVisibility(View.GONE);
            layout_power_off.setVisibility(View.VISIBLE);
        } else {
            layout_panel.setVisibility(View.VISIBLE);
            layout_power_off.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only otherwise does back leave the activity.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // The device is looked up again from the cache, and the activity closes if it has been
        // removed.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 re-renders unconditionally, action 1 only when the event's device has this id,
        // and any other action is ignored.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
