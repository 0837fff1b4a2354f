/*
 * Displays one detector's online state and smoke status, resolving the device from the application
 * cache by the intent's "deviceId" extra. initView hides the safety panel and the arm button,
 * draws cached data, then requests current properties and redraws on success. DeviceEvent posts
 * swap in the latest cached Device and redraw. updateView parses the reported JSON into
 * operationMode and sensorState fields that persist between calls. Only sensorState chooses
 * between the normal and smoke displays.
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

public class HWSmokeDetectorDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private Device device;
    private View layout_offline;
    private View layout_device;

    private SafetyMonitorView safetyMonitorView;
    private View layout_safety;
    private ImageView iv_status;
    private TextView tv_status;

    private View layout_record;

    private TextView btn_defend;

    /**
     * Last reported arming mode. It starts at 0, is read only when the defend button is handled,
     * and is never drawn.
     */
    private int operationMode;
    /**
     * Last reported sensor state. It starts at 0, so the normal display shows before any report.
     */
    private int sensorState;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HWSmokeDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_safety = findViewById(R.id.layout_safety);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);

        // Both arming views are hidden before the lookup, so they remain hidden even if the
        // activity finishes early.
        layout_safety.setVisibility(View.GONE);
        btn_defend.setVisibility(View.GONE);

        // A missing cache entry finishes the activity and returns, so neither the render nor the
        // request runs with a null device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draw cached data first; the request's success handler draws again with fresh properties.
        updateView();
        getDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        // Stopping before the base pause halts the animation whenever the screen loses the
        // foreground.
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if (v == btn_defend) {
            // -1 suppresses the command. Mode 0 publishes 1 and any other mode publishes 0; for
            // example, mode 1 publishes 0.
            if (operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The response replaces the device's thingData, so the following updateView reads
                // fresh properties.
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
        // A null reported string skips parsing, and both fields keep their prior values.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            CombustibleGasDetectorData data = JSON.parseObject(reported, CombustibleGasDetectorData.class);
            // Only fields present in the JSON overwrite the stored values, so a report lacking
            // SensorState leaves the shown status unchanged.
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.SensorState != null) {
                sensorState = data.SensorState.value;
            }
        }

        // 0 shows the normal state; any other value shows the smoke picture, text and colour.
        if (sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(-11349383);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_smoke);
            tv_status.setText(R.string.safety_smoke);
            safetyMonitorView.setColor(-39936);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // The back press pops a visible top fragment first and falls through to the base handler
        // otherwise.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Null only when initView already finished for a missing device, so late events are
        // skipped.
        if (device == null) {
            return;
        }
        // Every event re-reads the cache. A removed device closes the screen; otherwise the newest
        // Device object replaces the held one.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 redraws unconditionally. Action 1 redraws only when the event's device id
        // matches. Other actions just update the reference.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
