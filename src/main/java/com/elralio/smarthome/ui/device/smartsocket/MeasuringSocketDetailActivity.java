/*
 * Shows the detail screen of a socket that reports power and energy use, for the device whose id
 * arrives in the intent. The device comes from the app's device cache; without it the activity
 * finishes. updateView renders state from the device's reported JSON: online or offline, switch
 * on/off, active power, and consumption. Data is refreshed from the server once at start and again
 * on each matching DeviceEvent. A switch tap only publishes a toggle command, and the screen
 * changes only when new reported data arrives.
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

public class MeasuringSocketDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private Device device;
    private ImageView iv_status;
    private ImageView btn_switch;
    private TextView tv_status;
    private TextView tv_active_power;
    private TextView tv_consumption;
    /**
     * Last known switch state; 0 is off, any other value counts as on. It starts at 0, so the
     * screen shows off until data says otherwise.
     */
    private int switchOnOff = 0;
    /**
     * Kept between updates: a report missing this key leaves the previous value on screen.
     */
    private String activePower;
    private String consumption;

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
                Intent intent = new Intent(MeasuringSocketDetailActivity.this, DeviceMoreActivity.class);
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
        tv_active_power = findViewById(R.id.tv_active_power);
        tv_consumption = findViewById(R.id.tv_consumption);
        // The layout is shared with Pole23SocketDetailActivity, which never touches this section;
        // only this screen turns on the power and energy values.
        findViewById(R.id.layout_value).setVisibility(View.VISIBLE);
        final String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Finishing returns before updateView, because updateView and getDeviceData both
        // dereference device.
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
        return R.layout.activity_smartsocket_detail;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_switch) {
            // Sends the opposite of the known state on switch 1: 0 sends 1, any other value sends
            // 0. The icon and text are not changed here.
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, 1, switchOnOff == 0 ? 1 : 0));
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // Guard kept from the callback; device is set in initView and only replaced from
                // the cache in onEvent.
                if (device == null) {
                    return;
                }
                // Stores the fetched properties on the device object the cache returned, then
                // redraws from them; onFail leaves the cached data on screen.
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
        // Reported state is a JSON string parsed into SwitchData; with no report, the fields keep
        // their earlier values.
        String status = device.getThingData().getProperties().getMetadata().getReported();
        if (status != null) {
            SwitchData data = JSON.parseObject(status, SwitchData.class);
            // Each key is applied only if present, so a partial report updates just what it
            // contains.
            if (data.PowerSwitch_1 != null) {
                switchOnOff = data.PowerSwitch_1.value;
            }
            if (data.activePower != null) {
                activePower = data.activePower.value;
            }
            if (data.consumption != null) {
                consumption = data.consumption.value;
            }
        }
        if (switchOnOff == 0) {
            iv_status.setImageResource(R.mipmap.image_socket_23_off);
            tv_status.setText(R.string.status_off);
            // Off dims the button to 35% opacity; on restores it to full.
            btn_switch.setAlpha(0.35f);
        } else {
            iv_status.setImageResource(R.mipmap.image_socket_23_on);
            tv_status.setText(R.string.status_open);
            btn_switch.setAlpha(1f);
        }
        if (TextUtils.isEmpty(activePower)) {
            tv_active_power.setText("--");
        } else {
            // For example, activePower "12.5" shows as "12.5W".
            tv_active_power.setText(String.format("%sW", activePower));
        }
        if (TextUtils.isEmpty(consumption)) {
            // Null or empty values show as "--" instead of a unit with no number.
            tv_consumption.setText("--");
        } else {
            // For example, consumption "3" shows as "3kW.h".
            tv_consumption.setText(String.format("%skW.h", consumption));
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top gets the back press as a pop; otherwise the activity handles
        // it as usual.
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
        // The device is read again from the cache on every event, so later updates use the cache's
        // current object. If the device was removed, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 always redraws. Action 1 redraws only when the event names this device. Other
        // actions redraw nothing, though the device reference is still updated.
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
