/*
 * Shows one ventilation device from the application's device cache and sends it power, lock and
 * three-level wind speed commands. initView looks the device up by the "deviceId" intent extra,
 * renders it from cached data, then asks the device API for fresh properties. The success callback
 * and main-thread EventBus device events both refresh the Device and render again. updateView
 * copies the reported JSON into the status fields, and onClickView reads those fields to choose
 * each command, so a click acts on the last rendered state. Clicks never redraw the screen; it
 * changes only when new data arrives.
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

public class ElsonicVentilateDetailActivity extends BaseSupportActivity{
    private TitleView titleView;
    private View layout_device;
    private View layout_offline;
    private ImageView btn_level_1;
    private ImageView btn_level_2;
    private ImageView btn_level_3;
    private TextView tv_temperature_out;
    private TextView tv_temperature;
    private ImageView btn_lock;
    private ImageView btn_power;

    private Device device;
    /**
     * Power, lock and wind speed as last reported, where 0 means off or unlocked. A field keeps
     * its previous value when a report leaves that property out.
     */
    private int switchStatus = 0;
    private int lockStatus = 0;
    /**
     * Defaults shown until a report carries TargetTemperature and CurrentTemperature. updateView
     * casts each reported value to int, so 26.7 is shown as 26.
     */
    private int temperature = 27;
    private int temperature_out = 30;
    /**
     * Wind level 1 to 3. updateView highlights level 3 for any value other than 1 or 2.
     */
    private int windSpeed = 1;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_fa;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView
                .title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same "deviceId" extra key that initView reads, so the
                        // more-options screen opens for this device.
                        Intent intent = new Intent(ElsonicVentilateDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_level_1 = findViewById(R.id.btn_level_1);
        btn_level_2 = findViewById(R.id.btn_level_2);
        btn_level_3 = findViewById(R.id.btn_level_3);
        // The activity itself is registered as the click listener for every control.
        btn_level_1.setOnClickListener(this);
        btn_level_2.setOnClickListener(this);
        btn_level_3.setOnClickListener(this);
        btn_power = findViewById(R.id.btn_power);
        btn_power.setOnClickListener(this);
        btn_lock = findViewById(R.id.btn_lock);
        btn_lock.setOnClickListener(this);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_temperature_out = findViewById(R.id.tv_temperature_out);

        // Without a cache entry, device stays null, so the screen closes before updateView or
        // getDeviceData would dereference it.
        String deviceId = getIntent().getStringExtra("deviceId");
        Device tmp = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (tmp == null){
            finish();
            return;
        }else {
            device = tmp;
        }

        // Renders the cached data first so the screen is filled while the property request is
        // pending; the request's callback renders again.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout(){
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_power){
            // Toggles power from the last reported state: 0 sends 1 and any other value sends 0.
            // The lock does not block this button here.
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, 1, switchStatus == 0 ? 1:0));
        }else if (v == btn_lock){
            // A lock change is sent only while the device is powered. The wind levels below also
            // require the lock to be off, which matches the enabled states set in updateView.
            if (switchStatus != 0){
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "ThingLock", (lockStatus == 0) ? 1 :0));
            }
        }else if (v == btn_level_1){
            if (lockStatus == 0 && switchStatus != 0){
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 1));
            }
        }else if (v == btn_level_2){
            if (lockStatus == 0 && switchStatus != 0){
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 2));
            }
        }else if (v == btn_level_3){
            if (lockStatus == 0 && switchStatus != 0){
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", 3));
            }
        }
    }

    /**
     * Fetches current properties, stores them on the shared Device object and re-renders. onFail
     * does nothing, so the cached data stays on screen.
     */
    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (device == null){
                    return;
                }
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void updateView(){
        titleView.title(device.getAlias());
        if (device.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        }else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // The reported-properties JSON is parsed only when present. Without it, the status fields
        // keep their earlier values or defaults.
        String content =  device.getThingData().getProperties().getMetadata().getReported();
        if (content != null){
            ACData data = JSON.parseObject(content, ACData.class);
            if (data.PowerSwitch != null){
                switchStatus = data.PowerSwitch.value;
            }
            if (data.ThingLock != null){
                lockStatus = data.ThingLock.value;
            }
            if (data.TargetTemperature != null){
                temperature = (int) data.TargetTemperature.value;
            }
            if (data.CurrentTemperature != null){
                temperature_out = (int) data.CurrentTemperature.value;
            }
            if (data.WindSpeed != null){
                windSpeed = data.WindSpeed.value;
            }
        }

        // All three levels are reset to the unselected image first, so only the current level
        // stays highlighted after the speed changes.
        btn_level_1.setImageResource(R.mipmap.icon_ac_fa_wind_level_bg_n);
        btn_level_2.setImageResource(R.mipmap.icon_ac_fa_wind_level_bg_n);
        btn_level_3.setImageResource(R.mipmap.icon_ac_fa_wind_level_bg_n);
        // While powered off, only power stays enabled; the lock is dimmed to 35% alpha and the
        // lock and levels are disabled.
        if (switchStatus == 0){
            btn_power.setImageResource(R.mipmap.icon_rc_power_n);
            btn_power.setAlpha(1f);

            btn_lock.setImageResource(R.mipmap.icon_lock_device_s);
            btn_lock.setAlpha(0.35f);
            btn_power.setEnabled(true);
            btn_lock.setEnabled(false);

            btn_level_1.setEnabled(false);
            btn_level_2.setEnabled(false);
            btn_level_3.setEnabled(false);
        }else {
            btn_power.setImageResource(R.mipmap.icon_rc_power_s);
            btn_lock.setAlpha(1f);
            btn_lock.setEnabled(true);
            // Example: windSpeed 2 picks btn_level_2, while 0 or 4 would both pick btn_level_3.
            ImageView btn = (windSpeed == 1) ? btn_level_1 : ((windSpeed == 2) ? btn_level_2:btn_level_3);
            btn.setImageResource(R.mipmap.icon_ac_fa_wind_level_bg_s);
            // Unlocked, every control is enabled at full alpha. Locked, power and the selected
            // level are dimmed and disabled along with the other levels, which leaves the lock as
            // the only active control.
            if (lockStatus == 0){
                btn_power.setAlpha(1f);
                btn_lock.setImageResource(R.mipmap.icon_lock_device_n);
                btn.setAlpha(1f);
                btn_power.setEnabled(true);
                btn_level_1.setEnabled(true);
                btn_level_2.setEnabled(true);
                btn_level_3.setEnabled(true);
            }else {
                btn_power.setAlpha(0.35f);
                btn_lock.setImageResource(R.mipmap.icon_lock_device_s);
                btn.setAlpha(0.35f);
                btn_power.setEnabled(false);
                btn_level_1.setEnabled(false);
                btn_level_2.setEnabled(false);
                btn_level_3.setEnabled(false);
            }
        }
        // %d with the default locale prints whole degrees. tv_temperature shows the value parsed
        // from TargetTemperature, and tv_temperature_out shows the value parsed from
        // CurrentTemperature.
        tv_temperature.setText(String.format(Locale.getDefault(),"当前室温：%d℃", temperature));
        tv_temperature_out.setText(String.format(Locale.getDefault(),"室外温度：%d℃", temperature_out));
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top is popped first. Only when none is showing does back leave the
        // activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()){
            topFragment.pop();
        }else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread because it touches views. Each event reloads the Device from the
     * cache, so later reads use the current entry, and the screen closes when the device has been
     * removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null){
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null){
            finish();
            return;
        }
        // action 0: device list changed, action 1: data reported by a single device
        if (event.action == 0){
            updateView();
        }else if (event.action == 1){
            // For a single-device report, only events about this device trigger a redraw.
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)){
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
