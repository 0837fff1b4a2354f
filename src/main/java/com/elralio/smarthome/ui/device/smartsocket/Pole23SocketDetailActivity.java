/*
 * Shows the detail screen of a socket with a single switch, for the device whose id arrives in the
 * intent. The device comes from the app's device cache; without it the activity finishes.
 * updateView draws online or offline and the on/off state from the device's reported JSON. Data is
 * refreshed from the server once at start and again on each matching DeviceEvent. A switch tap
 * publishes a toggle command, and the screen follows only when new reported data arrives.
 */
package com.elralio.smarthome.ui.device.smartsocket;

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
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchCmdHelper;
import com.elralio.smarthome.ui.device.smartswitch.data.SwitchData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Pole23SocketDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private Device device;
    private ImageView iv_status;
    private ImageView btn_switch;
    private TextView tv_status;
    /**
     * Last known state of switch 1; 0 is off, anything else counts as on. It starts at 0, so the
     * screen shows off until a report arrives.
     */
    private int switchOnOff = 0;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The placeholder title holds until updateView sets the device alias.
        titleView.title(getString(R.string.unknown_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressedSupport();
            }
        }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Pole23SocketDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        iv_status = findViewById(R.id.iv_status);
        btn_switch = findViewById(R.id.btn_switch);
        btn_switch.setOnClickListener(this);
        tv_status = findViewById(R.id.tv_status);
        final String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Finishing returns early, because updateView and getDeviceData both dereference device.
        if (device == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        // Shares its layout with MeasuringSocketDetailActivity; the power and energy section is
        // never made visible here.
        return R.layout.activity_smartsocket_detail;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_switch) {
            // Toggles switch 1 from the known state: 0 sends 1, any other value sends 0. The
            // screen waits for reported data before changing.
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, 1, switchOnOff == 0 ? 1 : 0));
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (device == null) {
                    return;
                }
                // Keeps the fetched properties on the device object the cache returned and
                // redraws; on failure nothing happens and the cached data stays shown.
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int errCode, String reason) {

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
        // With no reported JSON, switchOnOff keeps its earlier value. A report without
        // PowerSwitch_1 also leaves it unchanged.
        String status = device.getThingData().getProperties().getMetadata().getReported();
        if (status != null) {
            SwitchData data = JSON.parseObject(status, SwitchData.class);
            if (data.PowerSwitch_1 != null) {
                switchOnOff = data.PowerSwitch_1.value;
            }
        }
        if (switchOnOff == 0) {
            iv_status.setImageResource(R.mipmap.image_socket_23_off);
            tv_status.setText(R.string.status_off);
            // Off dims the button to 35% opacity; on shows it at full opacity.
            btn_switch.setAlpha(0.35f);
        } else {
            iv_status.setImageResource(R.mipmap.image_socket_23_on);
            tv_status.setText(R.string.status_open);
            btn_switch.setAlpha(1f);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top is popped first; otherwise the usual back handling closes the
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
        if (device == null) {
            return;
        }
        // Each event reloads the device from the cache. If the device is gone, the screen closes
        // instead of drawing stale data.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device. Action 1 redraws only when it names this device. Any
        // other action only updates the device reference.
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
