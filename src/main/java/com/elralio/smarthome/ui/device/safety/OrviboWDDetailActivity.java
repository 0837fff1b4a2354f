/*
 * Shows one water detector's detail screen: whether it is online, its leak state, its battery
 * level, and a monitor ring whose colour follows that state. The device comes from the application
 * cache by the "deviceId" intent extra and is drawn from cached properties. It is then refreshed
 * from the device-properties API and from DeviceEvent bus events, each time through updateView.
 * operationMode, sensorState and battery keep the last reported values. The battery row is shown
 * only for certain device types, and the record row opens the device's record list.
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

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrviboWDDetailActivity extends BaseSupportActivity {

    private Device device;
    /**
     * Last reported operation mode; a click on btn_defend sends the opposite mode.
     */
    private int operationMode;
    /**
     * Last reported sensor state; 0 shows the normal status, and any other value shows the
     * water-inundation warning.
     */
    private int sensorState;
    /**
     * Shown as 80% until a report supplies BatteryPercentage.
     */
    private int battery = 80;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private SafetyMonitorView safetyMonitorView;
    private View layout_battery;
    private View layout_record;
    private ImageView iv_battery;
    private TextView tv_battery;
    private ImageView iv_status;
    private TextView tv_status;
    private TextView btn_defend;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrviboWDDetailActivity.this, DeviceMoreActivity.class);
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
        tv_battery = findViewById(R.id.tv_battery);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        // The button gets a listener here, but it is hidden once the device is found, so its click
        // path runs only if it is made visible.
        btn_defend.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        // The screen closes when the cache has no device for this id, since every later step uses
        // device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        //隐藏布防按钮
        btn_defend.setVisibility(View.GONE);

        // Only the types "WD_OR" and "WD_WL" show the battery row; for other types it is hidden,
        // though updateView still fills its views.
        if ("WD_OR".equals(device.type) || "WD_WL".equals(device.type)) {
            layout_battery.setVisibility(View.VISIBLE);
        } else {
            layout_battery.setVisibility(View.GONE);
        }


        // Draws the cached state before the properties request returns.
        updateView();

        //从接口获取设备详情
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_safety_yq;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ring animates only while the screen is in the foreground; onPause stops it before
        // the base pause runs.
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
            // A mode of -1 is treated as unknown, and nothing is published.
            if (operationMode == -1) {
                return;
            }
            // Toggles the mode: 0 sends 1, and any other value sends 0. operationMode itself is
            // updated only by a later report.
            PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // onEvent can replace device while the request runs, so it is checked again.
                if (device == null) {
                    return;
                }
                device.thingData = data;
                updateView();
            }

            // Failures are ignored and the cached state stays on screen.
            @Override
            public void onFail(int errCode, String errMsg) {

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
        //更新属性
        String data = device.getThingData().getProperties().getMetadata().getReported();
        if (data != null) {
            CombustibleGasDetectorData info = JSON.parseObject(data, CombustibleGasDetectorData.class);
            // Fields missing from the report keep their earlier values.
            if (info.OperationMode != null) {
                operationMode = info.OperationMode.value;
            }
            if (info.SensorState != null) {
                sensorState = info.SensorState.value;
            }
            if (info.BatteryPercentage != null) {
                battery = info.BatteryPercentage.value;
            }
        }

        // Example: sensorState 0 gives the ring colour 0xFF52D279 and the as-usual text; 2 gives
        // 0xFFFF6400 and the water-inundation text.
        if (sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_water_inundate);
            tv_status.setText(R.string.water_inundate);
            safetyMonitorView.setColor(0xFFFF6400);
        }

        tv_battery.setText(String.format(Locale.getDefault(), "%d%%", battery));
        // Bands: below 20 empty, 20–39 low, 40–59 normal, 60–94 high, 95 and above full; for
        // example, 95 gives the full icon.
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
        // Pops a visible top fragment first; otherwise the default back handling runs.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Reads the device from the cache again on every event, and closes the screen if it is
        // gone.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 refreshes for any device, and action 1 refreshes only when the event names this
        // device.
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
