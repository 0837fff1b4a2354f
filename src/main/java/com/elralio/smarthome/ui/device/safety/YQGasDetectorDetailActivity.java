/*
 * Shows a detail screen for one device found in the application device cache by the "deviceId"
 * intent extra, and finishes if the device is absent. updateView parses the reported property JSON
 * into CombustibleGasDetectorData. A nonzero OperationMode puts the screen into an alarm view with
 * a button that sends operation mode 0; when the mode is 0, SensorState chooses between the normal
 * view and the gas-leak view. The data comes from a getDeviceProperties request at start and from
 * DeviceEvent posts delivered on the main thread. The battery row stays hidden, and the ring
 * animates only between onResume and onPause.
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
 * 可燃气体探测器
 */
public class YQGasDetectorDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;
    private ImageView iv_status;
    private TextView tv_status;
    private TextView btn_defend;
    private View layout_battery;
    private View layout_record;
    private Device device;
    private SafetyMonitorView safetyMonitorView;
    private ImageView iv_battery;
    /**
     * Values from the latest parsed report. They start at 0 and keep their previous value when a
     * report omits the field or is null.
     */
    private int sensorState;
    private int operationMode;
    private TextView tv_status_tip;


    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_safety_yq;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // A placeholder title until updateView sets the device alias.
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(YQGasDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_battery = findViewById(R.id.layout_battery);

        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        iv_battery = findViewById(R.id.iv_battery);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        tv_status_tip = findViewById(R.id.tv_status_tip);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);
        // The battery row is never shown. The button starts hidden and only updateView shows it,
        // when the operation mode is nonzero.
        layout_battery.setVisibility(View.GONE);
        btn_defend.setVisibility(View.GONE);
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Finishing here returns before updateView and getDeviceData are reached.
        if (device == null) {
            finish();
            return;
        }
        // Cached values are drawn first, and the server response redraws the screen later.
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
        // Frame callbacks are posted only while the screen is in the foreground.
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        // The alarm button sends operation mode 0 every time, whatever the current value is; the
        // screen changes only when new data arrives.
        if (v == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if (v == btn_defend) {
            // 取消告警
            PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, 0));
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The response is stored on the cached Device object itself. A failure is ignored,
                // which leaves the last drawn state on screen.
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

        // A null report keeps the earlier state values. The getter chain before it has no null
        // checks.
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

        // A nonzero operation mode takes priority over the sensor state: OperationMode 1 with
        // SensorState 0 still shows the alarm image, the tip, the button and the second ring
        // color.
        if (operationMode != 0) {
            // 告警中
            btn_defend.setVisibility(View.VISIBLE);
            btn_defend.setText(R.string.cancel_alarm);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
            tv_status_tip.setVisibility(View.VISIBLE);
            tv_status_tip.setText("设备响铃正常，点击消音关闭响铃");
            iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
            tv_status.setText("正在自检");
            safetyMonitorView.setColor(0xFFFF6400);
        } else {
            // With operation mode 0 the alarm controls are hidden, and the sensor state alone
            // decides between the normal view (0) and the gas-leak view (any other value).
            btn_defend.setVisibility(View.GONE);
            tv_status_tip.setVisibility(View.GONE);
            if (sensorState == 0) {
                iv_status.setImageResource(R.mipmap.image_safety_as_usual);
                tv_status.setText(R.string.safety_as_usual);
                safetyMonitorView.setColor(0xFF52D279);
            } else {
                iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
                tv_status.setText(R.string.safety_gas_leak);
                safetyMonitorView.setColor(0xFFFF6400);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped before the default back handling applies.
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
        // The cache is read into a local first, so device keeps its old object until the lookup
        // succeeds; the screen closes once the device leaves the cache.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 always redraws the screen, and action 1 redraws it only for an event about this
        // device. Any other action only replaces the held object.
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
