/*
 * Shows the detail screen for a two-channel switch found by the "deviceId" intent extra in the
 * application's device cache. Each channel pairs a toggle button, which publishes a command for
 * endpoint i+1, with a name row that opens a rename dialog; a successful rename refetches
 * properties from the server. updateView copies the reported on/off values into switchOnOff and
 * the endpoint aliases into epName before drawing every channel. It runs on start, after each
 * successful fetch and on matching device events, and the screen closes when the device leaves the
 * cache.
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
import com.elralio.smarthome.support.device.bean.Endpoint;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwitchData;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TwoKeysSwitchDetailActivity extends BaseSupportActivity {
    /**
     * Channel count; it sizes the view arrays and bounds every loop, and must match the lengths of
     * switchOnOff and epName.
     */
    private static final int SWITCH_COUNT = 2;

    private Device device;
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    /**
     * Tappable name rows; the row at index i renames endpoint i+1.
     */
    private View[] layout_name = new View[SWITCH_COUNT];

    /**
     * Last reported state per channel: 0 draws off, any other value draws on, and -1 stops a tap
     * from sending a command.
     */
    private int []switchOnOff = new int[]{0,0};
    /**
     * Endpoint aliases indexed by endpoint number minus one; null shows the numbered default
     * label.
     */
    private String[] epName = new String[2];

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
                        Intent intent = new Intent(TwoKeysSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);

        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A device absent from the cache closes the screen before updateView or the fetch can
        // dereference it.
        if (device == null) {
            finish();
        } else {
            // Draws cached data first; getDeviceData then refreshes asynchronously.
            updateView();
            getDeviceData();
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_twokeysswitch_detail;
    }

    @Override
    public void onClickView(View v) {
        // Finds the tapped name row; the dialog is prefilled with the current alias, which is null
        // before endpoint data arrives.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == layout_name[i]) {
                // Copied to a final local so the anonymous callback can capture it.
                final int index = i;
                DialogUtil.getEditDialog(this, getString(R.string.rename), epName[i],"", new EditDialog.OkCallback() {
                    @Override
                    public void ok(String content) {
                        changeEndpointName(index, content);
                    }
                }).show();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                // Targets endpoint i+1 with the opposite of the last reported state:
                // switchOnOff[1] at 1 sends endpoint 2, value 0. The button image changes only
                // after a later report reaches updateView.
                if (switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(
                            SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i+1, switchOnOff[i] == 0 ? 1 : 0)
                    );
                }
                break;
            }
        }
    }

    private void changeEndpointName(int index, String name) {
        // An empty or null name is rejected locally and no request is sent.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
        } else {
            // Endpoint numbers are one-based strings here: index 1 is sent as "2".
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index+1), name, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    if (device == null) {
                        return;
                    }
                    // Reload so the new alias comes back from the server. A failed rename only
                    // shows the error message.
                    getDeviceData();
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.show(msg);
                }
            });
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
                // Stores the fresh data on this Device object so later redraws, including those
                // after a rename, read it.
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
            // All three PowerSwitch fields are collected, but only the first two are read; a
            // missing field keeps the previous value instead of resetting it.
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

        // Aliases are placed by endpoint number: epNum "2" lands in epName[1]. Endpoint 3 or any
        // number outside 1 to 2 is skipped, and a non-numeric epNum is logged and skipped without
        // stopping the loop.
        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    int idx = Integer.parseInt(endpoint.epNum) - 1;
                    if (idx >= 0 && idx < epName.length) {
                        epName[idx] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Must run after both arrays are filled; the text shows the channel name, not an on/off
        // state.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
            }
            if (epName[i] != null) {
                tv_status[i].setText(epName[i]);
            }else {
                // Default label when no alias is known: index 1 shows 开关2.
                tv_status[i].setText(String.format("开关%s", String.valueOf(i+1)));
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
