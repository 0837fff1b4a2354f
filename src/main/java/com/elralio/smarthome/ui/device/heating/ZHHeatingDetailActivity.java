/*
 * Shows one heater's current and target temperature with an animated ACMonitorView and sends power
 * and temperature commands. initView looks up the Device in the application's device cache by the
 * "deviceId" extra and finishes when it is absent. It renders the cached state, then fetches fresh
 * properties from DeviceApiUnit and renders again on success. Clicks only publish requests through
 * PublishHelper. switchStatus and both temperatures change only when updateView parses reported
 * data, after the fetch or a DeviceEvent. The ring animates only between onResume and onPause.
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

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc: 中豪热水器
 */
public class ZHHeatingDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline, layout_device;

    // 状态，0关，1开
    private int switchStatus = 0;
    /**
     * Fallback target until reported data contains TargetTemperature; plus and minus send this
     * value plus or minus one.
     */
    private int temperature = 22; // 设置温度
    /**
     * Fallback until reported data contains CurrentTemperature; it is only displayed, never sent.
     */
    private int currentTemperature = 20; // 当前温度

    private ACMonitorView acMonitorView;
    private ImageView btn_minus, btn_plus, btn_power;
    private TextView tv_current_temperature, tv_temperature, tv_tip, tv_power;

    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_zhfh;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.setDarkMode(true);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back_white, v -> onBackPressedSupport())
                .right(R.mipmap.icon_more_white, v -> {
                    Intent intent = new Intent(ZHHeatingDetailActivity.this, DeviceMoreActivity.class);
                    intent.putExtra("deviceId", device.deviceId);
                    startActivity(intent);
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        // Looked up before the device check, so the field is set even when initView returns early.
        acMonitorView = findViewById(R.id.ac_monitor_view);
        acMonitorView.setColor(0xFFFFBD7A);
        // Passing colors clears the view's shader, so its next draw builds the gradient from them.
        acMonitorView.setGradientColors(new int[]{0x20FAD961,0xFFF76B1C});
        btn_minus = findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(this);
        btn_plus = findViewById(R.id.btn_plus);
        btn_plus.setOnClickListener(this);
        btn_power = findViewById(R.id.btn_power);
        btn_power.setOnClickListener(this);
        tv_current_temperature = findViewById(R.id.tv_current_temperature);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_tip = findViewById(R.id.tv_tip);
        tv_power = findViewById(R.id.tv_power);
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so frame callbacks are posted only while the screen
        // is in the foreground.
        acMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        // Stopping also resets the ring to its starting angle before the activity pauses.
        acMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        // Power toggles from the last reported state: 0 sends 1 and any other value sends 0. This
        // screen never disables the power button.
        if (v == btn_power) {
            // 开关
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId,
                    device.type, 1, (switchStatus==0)?1:0));
        } else if (v == btn_minus) {
            // 降低温度
            if (switchStatus != 0)
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                        device.deviceId, "TargetTemperature", temperature-1));
        } else if (v == btn_plus) {
            // Temperature changes are sent only while the device is on; with temperature 22 this
            // sends 23, and the display follows the device's next report.
            if (switchStatus != 0)
                PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                        device.deviceId, "TargetTemperature", temperature+1));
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
                        device.thingData = thingData;
                        updateView();
                    }

                    // On failure nothing is done, so the cached state stays on screen.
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
        // Online shows the controls under a transparent title bar; offline shows the offline
        // layout under a white title bar.
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
            titleView.setBackgroundResource(R.color.transparent);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            titleView.setBackgroundResource(R.color.white);
        }
        // Reported JSON is mapped onto ACData. Absent fields keep their previous values, and a
        // null string keeps all of them.
        String value = device.getThingData().getProperties().getMetadata().getReported();
        if (value != null) {
            ACData dat = JSON.parseObject(value, ACData.class);

            if (dat.PowerSwitch != null) {
                switchStatus = dat.PowerSwitch.value;
            }
            if (dat.CurrentTemperature != null) {
                currentTemperature = (int) dat.CurrentTemperature.value;
            }
            if (dat.TargetTemperature != null) {
                temperature = (int) dat.TargetTemperature.value;
            }
        }
        // Off: plus and minus drop to half opacity and are disabled, and the texts turn
        // translucent white.
        if (switchStatus == 0 ) {
            // 关机
            btn_minus.setAlpha(0.5f);
            btn_plus.setAlpha(0.5f);
            tv_temperature.setTextColor(0x80FFFFFF);
            tv_tip.setTextColor(0x80FFFFFF);
            tv_power.setTextColor(0x80FFFFFF);
            btn_minus.setEnabled(false);
            btn_plus.setEnabled(false);
        } else {
            btn_minus.setAlpha(1f);
            btn_plus.setAlpha(1f);
            tv_temperature.setTextColor(0xFFFFFFFF);
            tv_tip.setTextColor(0xFFFFFFFF);
            tv_power.setTextColor(0xFFFFFFFF);
            btn_minus.setEnabled(true);
            btn_plus.setEnabled(true);
        }
        // For example, currentTemperature 20 is shown as 当前室温：20℃, formatted with the default
        // locale.
        tv_current_temperature.setText(String.format(Locale.getDefault(), "当前室温：%d℃", currentTemperature));
        tv_temperature.setText(String.format(Locale.getDefault(), "%d℃", temperature));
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
