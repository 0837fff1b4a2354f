/*
 * Shows one ventilation device from the application's device cache and sends it power and
 * three-level wind speed commands, with no lock control. initView resolves the device from the
 * "deviceId" intent extra, renders it from cached data, then requests fresh properties. The
 * request callback and main-thread EventBus device events both refresh the Device and render
 * again. updateView copies the reported JSON into switchStatus, temperature and windSpeed, and
 * onClickView uses them to pick each command, so a click acts on the last rendered state.
 */
package com.elralio.smarthome.ui.device.ventilate;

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
import com.elralio.smarthome.ui.device.remotecontrol.RemoteControlCmdHelper;
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchCmdHelper;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZHVentilateDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_device;
    private View layout_offline;
    private ImageView btn_level_1;
    private ImageView btn_level_2;
    private ImageView btn_level_3;
    private TextView tv_level_1;
    private TextView tv_level_2;
    private TextView tv_level_3;
    private ImageView btn_power;
    private TextView tv_temperature;
    private TextView tv_tip;
    private TextView tv_power;

    private Device device;
    /**
     * Last reported values, kept between reports when a property is absent; 0, 27 and 1 are shown
     * until the first report. temperature comes from CurrentTemperature cast to int, so 22.9 shows
     * as 22.
     */
    private int switchStatus = 0;
    private int temperature = 27;
    /**
     * 1 and 2 select their own level button; any other value highlights level 3.
     */
    private int windSpeed = 1;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_zhfa;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.setDarkMode(true);
        titleView
                .title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ZHVentilateDetailActivity.this, DeviceMoreActivity.class);
                        // Uses the same "deviceId" extra key that initView reads, so the
                        // more-options screen opens for this device.
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_level_1 = findViewById(R.id.btn_level_1);
        btn_level_2 = findViewById(R.id.btn_level_2);
        btn_level_3 = findViewById(R.id.btn_level_3);
        // The activity itself is registered as the click listener for the level and power buttons.
        btn_level_1.setOnClickListener(this);
        btn_level_2.setOnClickListener(this);
        btn_level_3.setOnClickListener(this);
        tv_level_1 = findViewById(R.id.tv_level_1);
        tv_level_2 = findViewById(R.id.tv_level_2);
        tv_level_3 = findViewById(R.id.tv_level_3);
        btn_power = findViewById(R.id.btn_power);
        btn_power.setOnClickListener(this);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_tip = findViewById(R.id.tv_tip);
        tv_power = findViewById(R.id.tv_power);

        // Without a cache entry, device stays null, so the screen closes before updateView or
        // getDeviceData would dereference it.
        String deviceId = getIntent().getStringExtra("deviceId");
        Device tmp = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (tmp == null) {
            finish();
            return;
        } else {
            device = tmp;
        }

        // Renders the cached data first so the screen is filled while the property request is
        // pending; the callback renders again.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_power) {
            // Toggles power from the last reported state: 0 sends 1 and any other value sends 0.
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, 1, switchStatus == 0 ? 1 : 0));
        } else if (v == btn_level_1) {
            // Wind speed commands go out only while the device is powered, matching the level
            // buttons that updateView disables when it is off.
            if (switchStatus != 0) {
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 1));
            }
        } else if (v == btn_level_2) {
            if (switchStatus != 0) {
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 2));
            }
        } else if (v == btn_level_3) {
            if (switchStatus != 0) {
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 3));
            }
        }
    }

    /**
     * Fetches current properties, stores them on the shared Device object and re-renders. onFail
     * does nothing, so the cached data stays on screen.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
            // Online, the title bar is transparent over the device layout; offline, it gets a
            // white background above the offline layout.
            titleView.setBackgroundResource(R.color.transparent);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            titleView.setBackgroundResource(R.color.white);
        }
        // The reported-properties JSON is parsed only when present. Without it, the status fields
        // keep their earlier values or defaults.
        String content = device.getThingData().getProperties().getMetadata().getReported();
        if (content != null) {
            ACData data = JSON.parseObject(content, ACData.class);
            if (data.PowerSwitch != null) {
                switchStatus = data.PowerSwitch.value;
            }
            if (data.CurrentTemperature != null) {
                temperature = (int) data.CurrentTemperature.value;
            }
            if (data.WindSpeed != null) {
                windSpeed = data.WindSpeed.value;
            }
        }

        // Every level is reset to the hollow background and half-transparent white text (alpha
        // 0x80 in ARGB) first, so only the current level is marked after a change.
        btn_level_1.setImageResource(R.drawable.bg_round_rect_btn_hollow);
        btn_level_2.setImageResource(R.drawable.bg_round_rect_btn_hollow);
        btn_level_3.setImageResource(R.drawable.bg_round_rect_btn_hollow);
        tv_level_1.setTextColor(0x80FFFFFF);
        tv_level_2.setTextColor(0x80FFFFFF);
        tv_level_3.setTextColor(0x80FFFFFF);

        // Powered off, the status texts are dimmed to the same half-transparent white, the level
        // buttons are disabled and no level is marked.
        if (switchStatus == 0) {
            tv_temperature.setTextColor(0x80FFFFFF);
            tv_tip.setTextColor(0x80FFFFFF);
            tv_power.setTextColor(0x80FFFFFF);

            btn_level_1.setEnabled(false);
            btn_level_2.setEnabled(false);
            btn_level_3.setEnabled(false);
        } else {
            tv_temperature.setTextColor(0xFFFFFFFF);
            tv_tip.setTextColor(0xFFFFFFFF);
            tv_power.setTextColor(0xFFFFFFFF);

            btn_level_1.setEnabled(true);
            btn_level_2.setEnabled(true);
            btn_level_3.setEnabled(true);

            // Example: windSpeed 3, or an out-of-range 0, marks btn_level_3 and tv_level_3 with
            // the solid background and opaque white text.
            ImageView btn = (windSpeed == 1) ? btn_level_1 : ((windSpeed == 2) ? btn_level_2 : btn_level_3);
            TextView tv = (windSpeed == 1) ? tv_level_1 : ((windSpeed == 2) ? tv_level_2 : tv_level_3);
            tv.setTextColor(0xFFFFFFFF);
            btn.setImageResource(R.drawable.bg_round_rect_btn_solid);

        }
        // %d with the default locale prints the int temperature as whole degrees.
        tv_temperature.setText(String.format(Locale.getDefault(), "当前室温：%d℃", temperature));
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top is popped first. Only when none is showing does back leave the
        // activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread because it touches views. Each event reloads this device from the
     * cache so later reads use the current entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // The cache entry is checked for null before it replaces the field, so the return keeps
        // updateView from running on a null device.
        Device tmp = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (tmp == null) {
            finish();
            return;
        }
        device = tmp;
        // action 0: device list changed, action 1: data reported by a single device
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            // For a single-device report, only events about this device trigger a redraw; reports
            // from other devices are ignored.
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
