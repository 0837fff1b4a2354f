/*
 * Shows one device, looked up in the application device cache by the "deviceId" intent extra, and
 * finishes if the cache does not hold it. updateView parses the reported property JSON into
 * CombustibleGasDetectorData, and its OperationMode and SensorState values choose the arm texts,
 * the button, the status image and the SafetyMonitorView color. The data is refreshed by a
 * getDeviceProperties request at start and by DeviceEvent posts delivered on the main thread. The
 * defend button, shown only for type "SD_WL", publishes a command that flips the operation mode
 * between 0 and 1. The ring animation runs only between onResume and onPause.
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

/**
 * 烟雾报警设备
 */
public class WLSmokeDetectorDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_record;
    private SafetyMonitorView safetyMonitorView;
    private ImageView iv_status;
    private TextView tv_defend;
    private TextView tv_status;
    private TextView btn_defend;
    private Device device;
    /**
     * The last SensorState and OperationMode values that were parsed. Both start at 0 and keep
     * their old value when a report lacks the field or is null.
     */
    private int sensorState;
    private int operationMode;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // A placeholder title until updateView replaces it with the device alias.
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WLSmokeDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        iv_status = findViewById(R.id.iv_status);
        tv_defend = findViewById(R.id.tv_defend);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);

        // The device is taken from the shared cache, so the getDeviceProperties response written
        // onto it is also visible to other users of the cache.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);

        // Finishing here returns before updateView and getDeviceData, so neither of them runs with
        // a null device.
        if (device == null) {
            finish();
            return;
        }
        // Only devices of type "SD_WL" get the safety panel and the arm toggle.
        if ("SD_WL".equals(device.type)) {
            findViewById(R.id.layout_safety).setVisibility(View.VISIBLE);
            btn_defend.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_safety).setVisibility(View.GONE);
            btn_defend.setVisibility(View.GONE);
        }

        // Cached data is drawn at once, and getDeviceData redraws the screen when the server
        // answers.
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
        // The ring animates only while the screen is in the foreground, so it does not post frames
        // in the background.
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
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if (v == btn_defend) {
            // A value of 0 sends 1 and any other value sends 0; nothing is sent when operationMode
            // is -1. The screen changes only after a later report or event updates the device.
            if (operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId,
                        operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // This guard skips the update when no device is held at the time of the response.
                if (device == null) {
                    return;
                }
                // On failure nothing changes and the screen keeps the cached data.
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

        // A missing report leaves both state fields as they were. Every getter in this chain is
        // dereferenced with no null check.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            CombustibleGasDetectorData data = JSON.parseObject(reported, CombustibleGasDetectorData.class);
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.SensorState != null) {
                sensorState = data.SensorState.value;
            }
        }

        // Operation mode 0 reads as disarmed and the button offers to arm; any other value reads
        // as armed and the button offers to disarm.
        if (operationMode == 0) {
            tv_defend.setText(R.string.defend_status_off);
            btn_defend.setText(R.string.defend_on);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
        } else {
            tv_defend.setText(R.string.defend_status_on);
            btn_defend.setText(R.string.defend_off);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
        }
        // Sensor state 0 shows the normal image with the ring's default color, and any other value
        // shows the smoke image with the second color.
        if (sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_smoke);
            tv_status.setText(R.string.safety_smoke);
            safetyMonitorView.setColor(0xFFFF6400);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; otherwise the default back handling runs.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment == null || !topFragment.isSupportVisible()) {
            super.onBackPressedSupport();
        } else {
            topFragment.pop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // The device is fetched from the cache again on each event, so the screen follows a
        // replaced Device object, and it closes if the device has left the cache.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws the screen for any event, action 1 only when the event names this
        // device, and other actions only swap in the cached object.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device == null) return;
            if (TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
