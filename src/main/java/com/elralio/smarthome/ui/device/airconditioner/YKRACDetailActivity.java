/*
 * Shows and controls an air conditioner: the activity finds the device in the application's device
 * cache by the "deviceId" intent extra, draws it from cached data, then fetches its properties
 * from the API and draws them again. Power, mode, wind speed and temperatures are read from the
 * JSON string in the reported metadata. Button taps publish property or switch commands through
 * PublishHelper. Power and temperature taps leave the shown state unchanged until refreshUi runs
 * again; mode and wind-speed taps change local state and icons as soon as publishing returns true.
 * DeviceEvent messages on the main thread re-read the cache and redraw, and the monitor view
 * animates only while the activity is resumed.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.heating.ACMonitorView;
import com.elralio.smarthome.ui.device.remotecontrol.ACCommandBuilder;
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;
import com.elralio.smarthome.ui.device.smartswitch.CommandBuilder;
import com.elralio.smarthome.R;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YKRACDetailActivity extends BaseActivity {

    private TitleView titleView;
    private View offlineBackground;

    private View offlineLayout;
    private View deviceLayout;

    private ACMonitorView monitorView;
    private ImageView minusButton;
    private ImageView plusButton;
    private TextView targetTempText;
    private TextView currentTempText;
    private ImageView powerButton;

    private ImageView modeButton;
    private ImageView windSpeedButton;
    private TextView powerStatusText;

    private TextView modeText;
    private TextView windSpeedText;
    private TextView tipText;
    private TextView powerLabelText;

    private Device device;
    /**
     * Zero means off; refreshUi dims the controls for it, and the power toggle sends 1 when it is
     * 0 and 0 for any other value.
     */
    private int powerOn = 0;
    /**
     * Tapping the mode button cycles only between 1 and 2, but reported values 3 and 4 are drawn
     * too; any other value leaves the previous icon and text in place.
     */
    private int workMode = 1; // 1-Cooling 2-Heating
    /**
     * The wind button cycles 1, 2, 3, 0 and back to 1, and any value outside 1..3 is drawn as
     * auto.
     */
    private int windSpeed = 1; // 1~3，0为自动
    /**
     * Copied from the reported VerticalSwitch property in refreshUi when it is present.
     */
    private int verticalSwitch = 0;
    /**
     * Defaults shown until reported data supplies values; plus and minus request this value
     * shifted by one, so 26 leads to a request for 27 or 25.
     */
    private int targetTemperature = 26;
    private int currentTemperature = 26;

    public boolean hasTitleBar() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_zhac;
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
                .left(R.mipmap.icon_back_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the current device's id on so the next screen can find the same
                        // device.
                        Intent intent = new Intent(YKRACDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        offlineBackground = findViewById(R.id.iv_bg);

        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);

        monitorView = findViewById(R.id.ac_monitor_view);
        monitorView.setColor(0xFF76C0FF);
        monitorView.setGradientColors(new int[]{0x2076C0FF, 0xFF0063FF});

        minusButton = findViewById(R.id.btn_minus);
        // The activity is registered as the listener, and onClickView tells the buttons apart by
        // comparing the clicked view with these fields.
        minusButton.setOnClickListener(this);
        plusButton = findViewById(R.id.btn_plus);
        plusButton.setOnClickListener(this);
        powerButton = findViewById(R.id.btn_power);
        powerButton.setOnClickListener(this);
        currentTempText = findViewById(R.id.tv_current_temperature);
        targetTempText = findViewById(R.id.tv_temperature);
        tipText = findViewById(R.id.tv_tip);
        powerStatusText = findViewById(R.id.tv_power_status);
        powerLabelText = findViewById(R.id.tv_power);

        modeButton = findViewById(R.id.btn_mode);
        modeButton.setOnClickListener(this);
        windSpeedButton = findViewById(R.id.btn_windspeed);
        windSpeedButton.setOnClickListener(this);
        modeText = findViewById(R.id.tv_mode);
        windSpeedText = findViewById(R.id.tv_windspeed);

        String did = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(did);
        // Without a cached device the screen closes at once, because refreshUi, the click handlers
        // and loadThingData all dereference device.
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn first so the screen is filled before loadThingData's request
        // returns.
        refreshUi();
        loadThingData();
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only when there is none does back leave the
        // activity.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View v) {
        String cmd = null;
        if (v == powerButton) {
            // Toggles the power: 0 requests 1, and any other value requests 0.
            cmd = CommandBuilder.buildSwitch(device.deviceId, device.type, 1, powerOn == 0 ? 1 : 0);
        } else if (v == minusButton) {
            // targetTemperature is not changed here, so repeated taps before the next refresh all
            // request the same value; two minus taps at 26 both ask for 25.
            cmd = ACCommandBuilder.buildProperty(device.deviceId, "TargetTemperature", targetTemperature - 1);
        } else if (v == plusButton) {
            cmd = ACCommandBuilder.buildProperty(device.deviceId, "TargetTemperature", targetTemperature + 1);
        } else if (v == modeButton) {
            // Worked cycle: 1 becomes 2, and 2 wraps to 1; a reported 3 or 4 also becomes 1
            // because 4 and 5 exceed 2.
            int newMode = workMode + 1;
            if (newMode > 2) {
                newMode = 1;
            }
            // Local mode and icon change only when publishRequest returns true; otherwise the old
            // mode stays on screen.
            if (PublishHelper.publishRequest(ACCommandBuilder.buildProperty(device.deviceId, "WorkMode", newMode))) {
                workMode = newMode;
                updateModeUi();
            }
            return;
        } else if (v == windSpeedButton) {
            int newWindSpeed = windSpeed + 1;
            // 3 wraps to 0, so successive taps go low, medium, high, auto.
            if (newWindSpeed > 3) {
                newWindSpeed = 0;
            }
            if (PublishHelper.publishRequest(ACCommandBuilder.buildProperty(device.deviceId, "WindSpeed", newWindSpeed))) {
                windSpeed = newWindSpeed;
                updateWindSpeedUi();
            }
            return;
        } else {
            return;
        }
        // Reached only for power, minus and plus; the other branches publish and return on their
        // own.
        PublishHelper.publishRequest(cmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Guards against events arriving after initView closed the screen for lack of a device.
        if (device == null) {
            return;
        }
        // Replaces the field with the cache's current object so refreshUi reads its latest state.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
        } else {
            switch (event.action) {
                case 0:
                    refreshUi();
                    break;
                case 1:
                    if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                        refreshUi();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause and started after super.onResume, so the animation runs
        // only while the activity is resumed.
        monitorView.stopAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        monitorView.startAnimation();
    }

    private void loadThingData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            // A failed request leaves the cached or default values on screen.
            @Override
            public void onFail(int errorCode, String errorMsg) {
            }

            @Override
            public void onSuccess(ThingData data) {
                // onEvent may have cleared device before this callback arrives.
                if (device == null) {
                    return;
                }
                // Storing the response on the device lets later event-driven refreshes read the
                // same properties.
                device.thingData = data;
                refreshUi();
            }
        });
    }

    private void refreshUi() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
            titleView.setBackgroundResource(R.color.transparent);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
            titleView.setBackgroundResource(R.color.white);
        }

        // Only the final reported string is checked for null; every object in the chain must
        // exist.
        String reportedData = device.getThingData().getProperties().getMetadata().getReported();
        if (reportedData != null) {
            // Each property is applied only when present in the JSON, so missing ones keep their
            // previous values.
            ACData data = JSON.parseObject(reportedData, ACData.class);
            if (data.PowerSwitch != null) powerOn = data.PowerSwitch.value;
            if (data.CurrentTemperature != null) {
                // The int cast drops any fraction, so a reported 25.7 shows as 25.
                currentTemperature = (int) data.CurrentTemperature.value;
            }
            if (data.TargetTemperature != null) {
                targetTemperature = (int) data.TargetTemperature.value;
            }
            if (data.WorkMode != null) workMode = data.WorkMode.value;
            if (data.WindSpeed != null) windSpeed = data.WindSpeed.value;
            if (data.VerticalSwitch != null) verticalSwitch = data.VerticalSwitch.value;
        }
        // Called even without reported data so the default mode and wind speed are drawn.
        updateModeUi();
        updateWindSpeedUi();

        // Power off dims the controls to 0.7 alpha and shows the power status text; the controls
        // keep their click listeners.
        if (powerOn == 0) {
            offlineBackground.setAlpha(0.7f);
            minusButton.setAlpha(0.7f);
            plusButton.setAlpha(0.7f);
            targetTempText.setAlpha(0.7f);
            currentTempText.setAlpha(0.7f);
            tipText.setAlpha(0.7f);
            powerLabelText.setAlpha(0.7f);
            modeButton.setAlpha(0.7f);
            windSpeedButton.setAlpha(0.7f);
            modeText.setAlpha(0.7f);
            windSpeedText.setAlpha(0.7f);
            powerStatusText.setVisibility(View.VISIBLE);
        } else {
            offlineBackground.setAlpha(1f);
            minusButton.setAlpha(1f);
            plusButton.setAlpha(1f);
            targetTempText.setAlpha(1f);
            currentTempText.setAlpha(1f);
            tipText.setAlpha(1f);
            powerLabelText.setAlpha(1f);
            modeButton.setAlpha(1f);
            windSpeedButton.setAlpha(1f);
            modeText.setAlpha(1f);
            windSpeedText.setAlpha(1f);
            powerStatusText.setVisibility(View.GONE);
        }

        currentTempText.setText(String.format(Locale.getDefault(), "当前室温：%d℃", currentTemperature));
        targetTempText.setText(String.format(Locale.getDefault(), "%d℃", targetTemperature));
    }

    private void updateWindSpeedUi() {
        // 1, 2 and 3 map to low, medium and high; anything else, including 0, shows auto.
        if (windSpeed == 1) {
            windSpeedButton.setImageResource(R.mipmap.icon_ykr_ac_wind1);
            windSpeedText.setText(R.string.wind_speed_low);
        } else if (windSpeed == 2) {
            windSpeedButton.setImageResource(R.mipmap.icon_ykr_ac_wind2);
            windSpeedText.setText(R.string.wind_speed_medium);
        } else if (windSpeed == 3) {
            windSpeedButton.setImageResource(R.mipmap.icon_ykr_ac_wind3);
            windSpeedText.setText(R.string.wind_speed_high);
        } else {
            windSpeedButton.setImageResource(R.mipmap.icon_ykr_ac_wind0);
            windSpeedText.setText(R.string.wind_speed_auto);
        }
    }

    private void updateModeUi() {
        // Values 1 to 4 are drawn; any other value leaves the previous image and text.
        if (workMode == 1) {
            modeButton.setImageResource(R.mipmap.icon_rc_ac_cooling);
            modeText.setText(R.string.mode_cooling);
        } else if (workMode == 2) {
            modeButton.setImageResource(R.mipmap.icon_rc_ac_heating);
            modeText.setText(R.string.mode_heating);
        } else if (workMode == 3) {
            modeButton.setImageResource(R.mipmap.icon_rc_ac_ventilate);
            modeText.setText(R.string.mode_ventilate);
        } else if (workMode == 4) {
            modeButton.setImageResource(R.mipmap.icon_rc_ac_dehumidification);
            modeText.setText(R.string.mode_dehumidification);
        }
    }
}
