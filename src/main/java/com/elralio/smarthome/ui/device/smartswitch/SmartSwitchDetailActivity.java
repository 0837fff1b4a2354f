/*
 * Shows the detail screen for a single-channel smart switch, found by the "deviceId" intent extra
 * in the application's device cache. initView wires the views, draws at once from cached data and
 * then asks the server for fresh properties. Each successful response replaces the device's thing
 * data and redraws. Tapping the switch publishes a toggle command without touching local state, so
 * the button only changes when updateView runs again after a fetch or a device event. The screen
 * closes whenever the device is missing from the cache.
 */
package com.elralio.smarthome.ui.device.smartswitch;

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
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwitchData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartSwitchDetailActivity extends BaseSupportActivity {
    /**
     * Number of channels drawn and toggled; it sizes the view arrays and bounds every loop, so it
     * must match the length of switchOnOff.
     */
    private static final int SWITCH_COUNT = 1;

    private Device device;
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    /**
     * Last reported state per channel: 0 draws off, any other value draws on, and -1 stops a tap
     * from sending a command. It starts at 0, so the switch shows off until a report arrives.
     */
    private int []switchOnOff = new int[]{0};

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // Placeholder title, replaced by the device alias in updateView.
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SmartSwitchDetailActivity.this, DeviceMoreActivity.class);
                        // Hands the same device id on so the more screen works on this device.
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = findViewById(R.id.btn_switch);
        btn_switch[0].setOnClickListener(this);
        tv_status[0] = findViewById(R.id.tv_status);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A device absent from the cache closes the screen before updateView or the fetch can
        // dereference it.
        if (device == null) {
            finish();
        } else {
            // Draws cached data first; getDeviceData then refreshes asynchronously and redraws on
            // success.
            updateView();
            getDeviceData();
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_smartswitch_detail;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                // The command targets endpoint i+1 and asks for the opposite of the last reported
                // state: with switchOnOff[0] at 1 it sends endpoint 1, value 0. switchOnOff is not
                // changed here; the image flips only when a later report reaches updateView.
                if (switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(
                            SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i+1, switchOnOff[i] == 0 ? 1 : 0)
                    );
                }
                break;
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // Skips the update if device was cleared while the request was in flight.
                if (device == null) {
                    return;
                }
                // Stores the fresh data on this Device object so later redraws read it.
                device.thingData = bean;
                updateView();
            }

            // Failure is ignored; the screen keeps showing the cached data.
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

        //获取属性，更新自定义属性的Ui展示
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            // Values are read in channel order PowerSwitch_1 to PowerSwitch_3, only the first
            // SWITCH_COUNT are used, and a missing field keeps the previous value instead of
            // resetting it.
            SwitchData reportedInfo = JSON.parseObject(reported, SwitchData.class);
            IntegerValueBean []data = new IntegerValueBean[]{
                    reportedInfo.PowerSwitch_1,
                    reportedInfo.PowerSwitch_2,
                    reportedInfo.PowerSwitch_3
            };
            for (int i = 0; i < SWITCH_COUNT; i++) {
                if (data[i] != null) {
                    switchOnOff[i] = data[i].value;
                }
            }
        }

        // Must run after the reported values are copied in, since it draws purely from
        // switchOnOff.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                tv_status[i].setText(R.string.status_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                tv_status[i].setText(R.string.status_open);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; the activity itself goes back only when none is
        // shown.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * EventBus delivers this on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Re-reads the cache so the screen draws the current entry; if the device was removed, the
        // screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
        } else {
            // Action 0 redraws for any device, action 1 redraws only when the event names this
            // device, and other actions are ignored.
            if (event.action == 0) {
                updateView();
            } else if (event.action == 1) {
                if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                    updateView();
                }
            }
        }
    }
}
