/*
 * Shows one heater's power, lock and target temperature and sends control commands for it.
 * initView looks up the Device in the application's device cache by the "deviceId" extra and
 * finishes when it is absent. It renders the cached state, then asks DeviceApiUnit for fresh
 * properties and renders again on success. Clicks never change switchStatus, lockStatus or
 * temperature directly: they publish a request through PublishHelper. These fields change only
 * when updateView parses reported data, after the fetch or a DeviceEvent. updateView also enables
 * or disables the buttons, so the enabled states match the checks in onClickView.
 */
package com.elralio.smarthome.ui.device.heating;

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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc: ElSonic热水器
 */
public class ElsonicHeatingDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline, layout_device;

    // 状态，0关，1开
    private int switchStatus = 0;
    /**
     * 0 means unlocked; the code treats any other value as locked.
     */
    private int lockStatus = 0;
    /**
     * Fallback until reported data contains TargetTemperature; plus and minus send this value plus
     * or minus one.
     */
    private int temperature = 22; // 设置温度

    private ImageView btn_minus, btn_plus, btn_power, btn_lock, iv_status;
    private TextView tv_temperature, tv_unit;

    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_hc;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, v -> onBackPressedSupport())
                .right(R.mipmap.icon_more, v -> {
                    Intent intent = new Intent(ElsonicHeatingDetailActivity.this, DeviceMoreActivity.class);
                    intent.putExtra("deviceId", device.deviceId);
                    startActivity(intent);
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        iv_status = findViewById(R.id.iv_status);
        btn_minus = findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(this);
        btn_plus = findViewById(R.id.btn_plus);
        btn_plus.setOnClickListener(this);
        btn_power = findViewById(R.id.btn_power);
        btn_power.setOnClickListener(this);
        btn_lock = findViewById(R.id.btn_lock);
        btn_lock.setOnClickListener(this);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_unit = findViewById(R.id.tv_unit);
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device nothing can be shown or controlled, so the screen closes before
        // updateView would use it.
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn first so the screen is filled while the network request is pending.
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        // Power toggles from the last reported state: 0 sends 1 and any other value sends 0. It is
        // not checked against the lock here; updateView disables the button while the device is on
        // and locked.
        if (v == btn_power) {
            // 开关
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId,
                    device.type, 1, (switchStatus==0)?1:0));
        } else if (v == btn_lock) {
            // The lock toggles only while the device is on, matching the lock button being
            // disabled when off.
            if (switchStatus != 0)
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                        device.deviceId, "ThingLock", (lockStatus==0)?1:0));
        } else if (v == btn_minus) {
            // 降低温度
            if (lockStatus == 0 && switchStatus != 0)
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                        device.deviceId, "TargetTemperature", (temperature-1)));
        } else if (v == btn_plus) {
            // As with minus, this needs the device unlocked and on; with temperature 22 it sends
            // 23, and the display changes only when the device reports back.
            if (lockStatus == 0 && switchStatus != 0)
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                        device.deviceId, "TargetTemperature", (temperature+1)));
        }
    }

    /**
     * 向服务器请求设备最新状态
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                // Stored on the device so that later reads through getThingData see the fresh
                // properties.
                device.thingData = thingData;
                updateView();
            }

            // On failure nothing is done, so the screen keeps showing the cached state.
            @Override
            public void onFail(int i, String s) {

            }
        });
    }

    /**
     * 更新UI
     */
    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // The reported properties arrive as a JSON string and are mapped onto ACData with
        // fastjson. Absent fields keep their previous values, and a null string keeps all three.
        String value = device.getThingData().getProperties().getMetadata().getReported();
        if (value != null) {
            ACData dat = JSON.parseObject(value, ACData.class);
            if (dat.PowerSwitch != null) {
                switchStatus = dat.PowerSwitch.value;
            }
            if (dat.ThingLock != null) {
                lockStatus = dat.ThingLock.value;
            }
            if (dat.TargetTemperature != null) {
                // The cast narrows the reported value to an int, which is both displayed and used
                // as the base for plus and minus.
                temperature = (int) dat.TargetTemperature.value;
            }
        }
        // Off: only power stays usable; the lock is dimmed to 0.35 and disabled, along with plus
        // and minus.
        if (switchStatus == 0 ) {
            // 关机
            iv_status.setImageResource(R.mipmap.image_heating_bg_disable);
            btn_minus.setImageResource(R.mipmap.icon_heating_minus_disable);
            btn_plus.setImageResource(R.mipmap.icon_heating_plus_disable);
            btn_power.setImageResource(R.mipmap.icon_rc_power_n);
            btn_power.setAlpha(1f);
            btn_lock.setImageResource(R.mipmap.icon_lock_device_s);
            btn_lock.setAlpha(0.35f);
            tv_temperature.setTextColor(0xFFCDCDCD);
            tv_unit.setTextColor(0xFFCDCDCD);
            btn_minus.setEnabled(false);
            btn_plus.setEnabled(false);
            btn_power.setEnabled(true);
            btn_lock.setEnabled(false);
        } else {
            iv_status.setImageResource(R.mipmap.image_heating_bg);
            btn_minus.setImageResource(R.mipmap.icon_heating_minus);
            btn_plus.setImageResource(R.mipmap.icon_heating_plus);
            btn_power.setImageResource(R.mipmap.icon_rc_power_s);
            btn_lock.setAlpha(1f);
            tv_temperature.setTextColor(0xFF64ACFE);
            tv_unit.setTextColor(0xFF64ACFE);
            // The lock button stays enabled in both lock states so that a locked device can be
            // unlocked.
            btn_lock.setEnabled(true);
            // Locked: power, minus and plus are disabled and power is dimmed, which leaves the
            // lock as the only active control.
            if (lockStatus == 0) {
                // 未锁定
                btn_power.setAlpha(1f);
                btn_lock.setImageResource(R.mipmap.icon_lock_device_n);
                btn_minus.setEnabled(true);
                btn_plus.setEnabled(true);
                btn_power.setEnabled(true);
            } else {
                // 锁定
                btn_power.setAlpha(0.35f);
                btn_lock.setImageResource(R.mipmap.icon_lock_device_s);
                btn_minus.setEnabled(false);
                btn_plus.setEnabled(false);
                btn_power.setEnabled(false);
            }
        }
        tv_temperature.setText(String.valueOf(temperature));
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; otherwise normal back handling applies.
        BaseSupportFragment fg = (BaseSupportFragment) getTopFragment();
        if (fg != null && fg.isSupportVisible()) {
            fg.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Skips events that reach a screen whose initView ended without a device.
        if (device == null) {
            return;
        }
        // Re-reads the cache so the latest instance replaces the one held here; a device that has
        // left the cache closes the screen.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 redraws unconditionally, and action 1 only when the event names this device.
        // For any other action the device is swapped without a redraw.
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
