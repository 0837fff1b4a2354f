/*
 * Controls a single air conditioner: reads the device by id from the application cache, fetches
 * its properties, parses the reported JSON into ACData and copies power, target and current
 * temperature, work mode and wind speed into fields that drive the views. Buttons publish MQTT
 * commands computed from those fields. Only the mode button updates local state right away; the
 * others rely on later property data or device events to redraw. The monitor view animates only
 * between onResume and onPause, and DeviceEvents swap in the cached device and redraw.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.content.Intent;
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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.heating.ACMonitorView;
import com.elralio.smarthome.ui.device.remotecontrol.RemoteControlCmdHelper;
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchCmdHelper;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZHACDetailActivity extends BaseSupportActivity {
    /**
     * Alpha given to the background and controls while the power status is off.
     */
    private static final float TRANS_ALPHA = 0.7f;

    private TitleView titleView;
    private Device device;

    private ACMonitorView acMonitorView;
    private ImageView btn_minus;
    private TextView tv_tip;
    private TextView tv_temperature;
    private TextView tv_power_status;
    private TextView tv_power;
    private TextView tv_current_temperature;
    private ImageView btn_power;
    private ImageView btn_plus;
    private ImageView btn_mode;
    private ImageView btn_windspeed;
    private TextView tv_mode;
    private TextView tv_windspeed;
    private View iv_bg;

    private View layout_offline;
    private View layout_device;

    /**
     * Defaults shown until reported data arrives; updateView overwrites each one only when the
     * matching ACData field is present, so a partial report keeps earlier values. switchStatus 0
     * is treated as off when dimming controls and building the power command.
     */
    private int switchStatus = 0;
    private int workMode = 1;
    private int windSpeed = 1;
    private int verticalSwitch = 0;
    private int temperature = 26;
    private int currentTemperature = 26;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_zhac;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        // Dark mode with white back and more icons, drawn over the background image.
        titleView.setDarkMode(true);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ZHACDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        iv_bg = findViewById(R.id.iv_bg);
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        acMonitorView = (ACMonitorView) findViewById(R.id.ac_monitor_view);
        // The monitor view gets a solid color and a two-stop gradient before it starts animating
        // in onResume.
        acMonitorView.setColor(0xFF76C0FF);
        acMonitorView.setGradientColors(new int[]{0x2076C0FF, 0xFF0063FF});
        btn_minus = (ImageView) findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(this);
        btn_plus = (ImageView) findViewById(R.id.btn_plus);
        btn_plus.setOnClickListener(this);
        btn_power = (ImageView) findViewById(R.id.btn_power);
        btn_power.setOnClickListener(this);
        tv_current_temperature = (TextView) findViewById(R.id.tv_current_temperature);
        tv_temperature = (TextView) findViewById(R.id.tv_temperature);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_power_status = (TextView) findViewById(R.id.tv_power_status);
        tv_power = (TextView) findViewById(R.id.tv_power);
        btn_mode = (ImageView) findViewById(R.id.btn_mode);
        btn_mode.setOnClickListener(this);
        btn_windspeed = (ImageView) findViewById(R.id.btn_windspeed);
        btn_windspeed.setOnClickListener(this);
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        tv_windspeed = (TextView) findViewById(R.id.tv_windspeed);

        String deviceId = getIntent().getStringExtra("deviceId");
        // A missing device closes the screen before updateView, which would otherwise read a null
        // device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            this.finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation runs only while the screen is in the foreground and is stopped in onPause.
        acMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        acMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_power) {
            // Toggles power: sends 1 when switchStatus is 0, otherwise 0. switchStatus itself is
            // not changed here; it changes when new reported data is drawn.
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, 1, switchStatus == 0 ? 1 : 0));
        } else if (v == btn_minus) {
            // Sends one degree below the currently shown target, for example 26 sends 25; no range
            // check is applied and the display waits for reported data.
            PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", temperature - 1));
        } else if (v == btn_plus) {
            PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", temperature + 1));
        } else if (v == btn_mode) {
            // Cycles the mode 1 to 4 and back to 1, so 4 sends 1. Only when publishRequest returns
            // true are workMode and its icon and label updated locally.
            int targetWorkMode = workMode + 1;
            if (targetWorkMode > 4) {
                targetWorkMode = 1;
            }
            if (PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WorkMode", targetWorkMode))) {
                workMode = targetWorkMode;
                updateWorkMode();
            }
        } else if (v == btn_windspeed) {
            // Cycles the speed 1 to 3; a current value of 3 or more sends 1, and 0 sends 1.
            // windSpeed is left unchanged until reported data arrives.
            int targetWindSpeed = windSpeed + 1;
            if (targetWindSpeed > 3) {
                targetWindSpeed = 1;
            }
            PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", targetWindSpeed));
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // Replaces the device's thingData and redraws; a failed fetch is ignored and the
                // defaults or earlier data stay on screen.
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int errCode, String errorMessage) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
            // The title bar is transparent over the device layout when online and white over the
            // offline layout.
            titleView.setBackgroundResource(R.color.transparent);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            titleView.setBackgroundResource(R.color.white);
        }

        // Only the reported JSON string is checked for null; with no report the fields keep their
        // previous or default values.
        String thingProperty = device.getThingData().getProperties().getMetadata().getReported();
        if (thingProperty != null) {
            // Each property is applied only if present. Temperatures are cast to int, which
            // truncates, for example 25.6 becomes 25.
            ACData acData = JSON.parseObject(thingProperty, ACData.class);
            if (acData.PowerSwitch != null) {
                switchStatus = acData.PowerSwitch.value;
            }
            if (acData.CurrentTemperature != null) {
                currentTemperature = (int) acData.CurrentTemperature.value;
            }
            if (acData.TargetTemperature != null) {
                temperature = (int) acData.TargetTemperature.value;
            }
            if (acData.WorkMode != null) {
                workMode = acData.WorkMode.value;
            }
            if (acData.WindSpeed != null) {
                windSpeed = acData.WindSpeed.value;
            }
            if (acData.VerticalSwitch != null) {
                verticalSwitch = acData.VerticalSwitch.value;
            }
        }
        updateWorkMode();
        // Speeds 1, 2 and 3 map to low, medium and high; any other value shows the auto icon and
        // label.
        if (windSpeed == 1) {
            btn_windspeed.setImageResource(R.mipmap.icon_rc_ac_wind1);
            tv_windspeed.setText(R.string.wind_speed_low);
        } else if (windSpeed == 2) {
            btn_windspeed.setImageResource(R.mipmap.icon_rc_ac_wind2);
            tv_windspeed.setText(R.string.wind_speed_medium);
        } else if (windSpeed == 3) {
            btn_windspeed.setImageResource(R.mipmap.icon_rc_ac_wind3);
            tv_windspeed.setText(R.string.wind_speed_high);
        } else {
            btn_windspeed.setImageResource(R.mipmap.icon_rc_ac_wind0);
            tv_windspeed.setText(R.string.wind_speed_auto);
        }
        // Off dims the background and every control to TRANS_ALPHA and shows the power status
        // text; on restores full opacity and hides it.
        if (switchStatus == 0) {
            iv_bg.setAlpha(TRANS_ALPHA);
            btn_minus.setAlpha(TRANS_ALPHA);
            btn_plus.setAlpha(TRANS_ALPHA);
            tv_temperature.setAlpha(TRANS_ALPHA);
            tv_current_temperature.setAlpha(TRANS_ALPHA);
            tv_tip.setAlpha(TRANS_ALPHA);
            tv_power.setAlpha(TRANS_ALPHA);
            btn_mode.setAlpha(TRANS_ALPHA);
            btn_windspeed.setAlpha(TRANS_ALPHA);
            tv_mode.setAlpha(TRANS_ALPHA);
            tv_windspeed.setAlpha(TRANS_ALPHA);
            tv_power_status.setVisibility(View.VISIBLE);
        } else {
            iv_bg.setAlpha(1f);
            btn_minus.setAlpha(1f);
            btn_plus.setAlpha(1f);
            tv_temperature.setAlpha(1f);
            tv_current_temperature.setAlpha(1f);
            tv_tip.setAlpha(1f);
            tv_power.setAlpha(1f);
            btn_mode.setAlpha(1f);
            btn_windspeed.setAlpha(1f);
            tv_mode.setAlpha(1f);
            tv_windspeed.setAlpha(1f);
            tv_power_status.setVisibility(View.GONE);
        }
        // Formatted with the default locale into Celsius text.
        tv_current_temperature.setText(String.format(Locale.getDefault(), "当前室温：%d℃", currentTemperature));
        tv_temperature.setText(String.format(Locale.getDefault(), "%d℃", temperature));
    }

    /**
     * Values outside 1 to 4 leave the mode icon and label as they were.
     */
    private void updateWorkMode() {
        if (workMode == 1) {
            btn_mode.setImageResource(R.mipmap.icon_rc_ac_cooling);
            tv_mode.setText(R.string.mode_cooling);
        } else if (workMode == 2) {
            btn_mode.setImageResource(R.mipmap.icon_rc_ac_heating);
            tv_mode.setText(R.string.mode_heating);
        } else if (workMode == 3) {
            btn_mode.setImageResource(R.mipmap.icon_rc_ac_ventilate);
            tv_mode.setText(R.string.mode_ventilate);
        } else if (workMode == 4) {
            btn_mode.setImageResource(R.mipmap.icon_rc_ac_dehumidification);
            tv_mode.setText(R.string.mode_dehumidification);
        }
    }

    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // device is null only when initView closed the screen early, so events are then ignored.
        if (device == null) {
            return;
        }
        Device cachedDevice = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cachedDevice == null) {
            finish();
            return;
        }
        // Adopts the cached instance so later button commands and redraws use its current data.
        device = cachedDevice;
        // Action 0 always redraws; action 1 redraws only when the event concerns this device.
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
