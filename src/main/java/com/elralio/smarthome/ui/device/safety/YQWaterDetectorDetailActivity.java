/*
 * Shows the live state of one water-sensing safety device, taken from the application's device
 * cache by the id in the launching intent; the activity finishes at once if that id is not cached.
 * updateView draws the online or offline layout, the alarm state and the battery icon from the
 * device's reported metadata JSON. It runs first on cached data, again when getDeviceData returns
 * fresh properties, and again on each matching DeviceEvent delivered on the main thread. The
 * defend button publishes an operation-mode toggle request, and onResume and onPause start and
 * stop the monitor animation.
 */
package com.elralio.smarthome.ui.device.safety;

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
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YQWaterDetectorDetailActivity extends BaseSupportActivity {
    private Device device;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private SafetyMonitorView safetyMonitorView;
    private View layout_record;
    private ImageView iv_status;
    private TextView tv_status;
    private ImageView iv_battery;
    private View layout_battery;
    private TextView btn_defend;

    /**
     * Shown until a report carries BatteryPercentage; 80 falls in the 60 to 94 band, so the high
     * icon appears by default.
     */
    private int battery = 80;
    /**
     * Zero draws the normal state; any other reported value draws the water alarm state.
     */
    private int sensorState;
    /**
     * Last reported mode; onClickView sends its inverse, so the button acts as a toggle.
     */
    private int operationMode;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_safety_yq;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(YQWaterDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        safetyMonitorView = (SafetyMonitorView) findViewById(R.id.safetyMonitorView);
        layout_battery = findViewById(R.id.layout_battery);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        iv_battery = (ImageView) findViewById(R.id.iv_battery);
        iv_status = (ImageView) findViewById(R.id.iv_status);
        tv_status = (TextView) findViewById(R.id.tv_status);
        btn_defend = (TextView) findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);
        btn_defend.setVisibility(View.GONE);

        String deviceId = getIntent().getStringExtra("deviceId");
        // A missing cache entry ends the activity before updateView, which dereferences device
        // without a null check.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn first so the screen is filled at once; getDeviceData then redraws
        // when the server answers.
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
        // The animation runs only while the activity is in the foreground.
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_record) {
            startActivity(new Intent(YQWaterDetectorDetailActivity.this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if (v == btn_defend) {
            // Reported 0 requests 1, and any other mode requests 0; -1 sends nothing. The screen
            // changes only when a later report updates the metadata.
            if (operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // Storing the fetched properties on the cached device lets later updateView calls
                // and event redraws read them.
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
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // If nothing has been reported, all three state fields keep their previous values.
        String metaData = device.getThingData().getProperties().getMetadata().getReported();
        if (metaData != null) {
            CombustibleGasDetectorData data = JSON.parseObject(metaData, CombustibleGasDetectorData.class);
            // Each property is applied only when present, so a partial report leaves the other
            // fields unchanged.
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.SensorState != null) {
                sensorState = data.SensorState.value;
            }
            if (data.BatteryPercentage != null) {
                battery = data.BatteryPercentage.value;
            }
        }
        // For example, a reported SensorState of 1 shows the water image and text and turns the
        // monitor orange.
        if (sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_water_inundate);
            tv_status.setText(R.string.water_inundate);
            safetyMonitorView.setColor(0xFFFF6400);
        }
        // Bands: below 20 empty, 20 to 39 low, 40 to 59 normal, 60 to 94 high, 95 and up full; a
        // reading of 40 shows the normal icon.
        if (battery < 20) {
            iv_battery.setImageResource(R.mipmap.icon_battery_empty);
        } else if (battery < 40) {
            iv_battery.setImageResource(R.mipmap.icon_battery_low);
        } else if (battery < 60) {
            iv_battery.setImageResource(R.mipmap.icon_battery_normal);
        } else if (battery < 95) {
            iv_battery.setImageResource(R.mipmap.icon_battery_high);
        } else {
            iv_battery.setImageResource(R.mipmap.icon_battery_full);
        }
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Device is null only when initView finished early, so events arriving then are ignored.
        if (device == null) {
            return;
        }
        // Removal from the cache closes the screen.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        // The fresh cache object replaces the held one, so later redraws and commands use its
        // current data.
        device = cached;
        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
