/*
 * Shows the detail screen for an alarm device and lets the user send alarm commands to it. The
 * device comes from the application's device cache by the "deviceId" extra, and the view is drawn
 * from cached data, again after a properties request, and on each DeviceEvent. Each redraw reads
 * SensorState from the reported JSON through CombustibleGasDetectorData into alarmState. That
 * value sets the status image, the text, the monitor color, the stop button state and which alarm
 * icon is highlighted. The stop button and the two alarm icons publish commands built by
 * AlarmCommandBuilder, and the monitor animation runs only between onResume and onPause.
 */
package com.elralio.smarthome.ui.device.safety;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.R;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoundLightAlarmDetailActivity extends BaseActivity {
    private Device device;

    private TitleView titleView;
    private View offlineLayout;
    private View deviceLayout;
    private SafetyMonitorView monitorView;
    private ImageView statusImage;
    private TextView statusText;
    private ImageView commonAlarmIcon;
    private ImageView fireAlarmIcon;
    private TextView stopAlarmButton;

    /**
     * Ties the stop button's look to the alarm state: it is active while any alarm is on and
     * inactive when the state is 0.
     */
    private ButtonSkinWrapper stopAlarmHelper;

    /**
     * Keeps its last value when a report has no SensorState. updateView draws any value other than
     * 0 and 1 as the fire alarm.
     */
    private int alarmState; //0:normal 1:common alarm, 2:fire alarm

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_sound_light_alarm;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SoundLightAlarmDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);
        monitorView = findViewById(R.id.safetyMonitorView);
        statusImage = findViewById(R.id.iv_status);
        statusText = findViewById(R.id.tv_status);
        commonAlarmIcon = findViewById(R.id.iv_alarm_common);
        fireAlarmIcon = findViewById(R.id.iv_alarm_fire);
        // The activity itself listens to the two alarm icons and the stop button.
        commonAlarmIcon.setOnClickListener(this);
        fireAlarmIcon.setOnClickListener(this);
        stopAlarmButton = findViewById(R.id.btn_stop_alarm);
        stopAlarmButton.setOnClickListener(this);

        stopAlarmHelper = new ButtonSkinWrapper(stopAlarmButton, new ButtonSkinWrapper.SkinConfig());

        String deviceId = getIntent().getStringExtra("deviceId");
        // updateView reads device without a null check, so a device missing from the cache ends
        // the activity before any drawing.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        updateView();
        fetchThingData();
    }

    @Override
    public void onBackPressedSupport() {
        BackHandlerFragment backHandlerFragment = (BackHandlerFragment) getTopFragment();
        if (backHandlerFragment != null && backHandlerFragment.isSupportVisible()) {
            backHandlerFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == stopAlarmButton) {
            // The stop button sends 0, the common icon 1 and the fire icon 2, the same codes
            // updateView reads into alarmState. The screen changes only when new device data
            // arrives, not at the moment of the tap.
            PublishHelper.publishRequest(AlarmCommandBuilder.buildAlarmCommand(device.deviceId, 0));
        } else if (v == commonAlarmIcon) {
            PublishHelper.publishRequest(AlarmCommandBuilder.buildAlarmCommand(device.deviceId, 1));
        } else if (v == fireAlarmIcon) {
            PublishHelper.publishRequest(AlarmCommandBuilder.buildAlarmCommand(device.deviceId, 2));
        }
    }

    @Override
    protected void onPause() {
        // Stopping before super.onPause and starting after super.onResume keeps the monitor
        // animation running only while the activity is in the foreground.
        monitorView.stopAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        monitorView.startAnimation();
    }


    private void fetchThingData() {
        // Failures leave the cached view as it is. On success the data is stored on the device and
        // the view is redrawn.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int code, String message) {

            }

            @Override
            public void onSuccess(ThingData data) {
                if (device == null) {
                    return;
                }
                device.thingData = data;
                updateView();
            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }

        // Only a non-null reported string is parsed, and a report without SensorState keeps the
        // previous alarmState.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            CombustibleGasDetectorData data = JSON.parseObject(reported, CombustibleGasDetectorData.class);
            if (data.SensorState != null) {
                alarmState = data.SensorState.value;
            }
        }

        // Example: alarmState 1 gives the warning image, the red monitor color and full opacity on
        // the common icon only. A state of 2, or any other non-zero value, lights the fire icon
        // instead.
        if (alarmState == 0) {
            stopAlarmHelper.setActive(false);
            statusImage.setImageResource(R.mipmap.image_alarm_safe);
            statusText.setText(R.string.safety_no_alarm);
            monitorView.setColor(0xFF6CBF28);
            commonAlarmIcon.setAlpha(0.5f);
            fireAlarmIcon.setAlpha(0.5f);
        } else {
            stopAlarmHelper.setActive(true);
            statusImage.setImageResource(R.mipmap.image_alarm_warning);
            statusText.setText(R.string.alarm);
            monitorView.setColor(0xFFff0000);
            if (alarmState == 1) {
                commonAlarmIcon.setAlpha(1.0f);
                fireAlarmIcon.setAlpha(0.5f);
            } else {
                commonAlarmIcon.setAlpha(0.5f);
                fireAlarmIcon.setAlpha(1.0f);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent e) {
        if (device == null) {
            return;
        }
        // A device removed from the cache closes the screen. Action 0 redraws for any device, and
        // action 1 redraws only when the event is about this device.
        Device temp = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        this.device = temp;
        if (device == null) {
            finish();
            return;
        }
        switch (e.action) {
            case 0:
                updateView();
                break;
            case 1:
                if (e.device != null && TextUtils.equals(device.deviceId, e.device.deviceId)) {
                    updateView();
                }
                break;
            default:
                break;
        }
    }
}
