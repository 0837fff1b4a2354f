/*
 * Shows a four-key switch in which each key has an on/off button and a name row, filled from the
 * reported JSON and the endpoint list of the cached device. Tapping a button publishes a toggle
 * command for that key. Tapping a name row opens a rename dialog whose text goes to modifyEpName,
 * and on success the properties are fetched again so updateView shows the new name. Index i in
 * every array stands for endpoint number i + 1. updateView fills switchOnOff and epName and then
 * draws from them, and initView must set device before the first updateView.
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

/**
 * 四键智能开关详情页面
 */
public class FourKeysSwitchDetailActivity extends BaseSupportActivity {
    /**
     * Sizes every per-key array; index i pairs with endpoint number i + 1.
     */
    static private final int SWITCH_COUNT = 4;

    private Device        device;
    private TitleView     titleView;
    private View          layout_offline;
    private View          layout_device;
    private ImageView[]   btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[]    tv_status  = new TextView[SWITCH_COUNT];
    private View[]        layout_name = new View[SWITCH_COUNT];

    /**
     * Last reported state of each key; keys that the JSON never mentions stay at 0 and are drawn
     * as off.
     */
    private int[]         switchOnOff = new int[]{0, 0, 0, 0};
    /**
     * Endpoint alias for each key; null means the key shows its numbered default label.
     */
    private String[] epName = new String[SWITCH_COUNT];

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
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
                        Intent intent = new Intent(FourKeysSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        // Buttons and name rows both use this activity as their listener: onClick compares the
        // view against the buttons, and onClickView compares it against the name rows.
        btn_switch[0] = (ImageView) findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = (ImageView) findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);
        btn_switch[2] = (ImageView) findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);
        btn_switch[3] = (ImageView) findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);
        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        layout_name[2] = findViewById(R.id.layout_name3);
        layout_name[2].setOnClickListener(this);
        layout_name[3] = findViewById(R.id.layout_name4);
        layout_name[3].setOnClickListener(this);
        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);
        tv_status[2] = (TextView) findViewById(R.id.tv_status3);
        tv_status[3] = (TextView) findViewById(R.id.tv_status4);


        // Without a cached device nothing can be drawn, so the activity finishes before updateView
        // reads device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draws the cached state first, then asks for fresh properties, which redraw the screen on
        // success.
        updateView();
        getDeviceData();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_fourkesswitch_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            // Toggles the pressed key: state 0 sends 1, anything else sends 0, and a key at -1
            // sends nothing. The loop stops at the first match.
            if (v == btn_switch[i] && switchOnOff[i] != -1) {
                //按开关
                PublishHelper.publishRequest(
                        SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type,
                                i+ 1, switchOnOff[i] == 0 ? 1 : 0));
                break;
            }
        }
    }

    @Override
    public void onClickView(View v) {
        // Matches the tapped row to its key and opens a rename dialog prefilled with the current
        // alias, which is null when none was reported. index is copied into a final so the
        // callback can use it.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == layout_name[i]) {
                final int index = i;
                EditDialog editDialog = DialogUtil.getEditDialog(this,
                        getString(R.string.rename),
                        epName[i],
                        "",
                        new EditDialog.OkCallback() {
                            @Override
                            public void ok(String content) {
                                changeEndpointName(index, content);
                            }
                        });
                editDialog.show();
                break;
            }
        }
    }

    /**
     * An empty or null name only shows a toast and sends no request.
     */
    private void changeEndpointName(int epId, String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
        } else {
            // Endpoint numbers are 1-based strings, so key 0 is sent as "1". On success the data
            // is reloaded to show the new name; a failure shows the error message.
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId,
                    String.valueOf(epId +1), name, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    getDeviceData();
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.show(msg);
                }
            });
        }
    }

    /**
     * On success the response replaces the device's data and the screen is redrawn; failures are
     * ignored and the old data stays on screen.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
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

        //跟新各个road的状态
        String payLoad = device.getThingData().getProperties().getMetadata().getReported();
        // A null payload skips parsing and keeps all current states.
        if (payLoad != null) {
            SwitchData switchData = JSON.parseObject(payLoad, SwitchData.class);
            IntegerValueBean[] powerSwitch = new IntegerValueBean[]{
                    switchData.PowerSwitch_1,
                    switchData.PowerSwitch_2,
                    switchData.PowerSwitch_3,
                    switchData.PowerSwitch_4};
            // Each non-null PowerSwitch_N sets key N-1; missing fields keep their previous value.
            for (int i = 0; i < SWITCH_COUNT; i++) {
                if (powerSwitch[i] != null) {
                    switchOnOff[i] = powerSwitch[i].value;
                }
            }
        }
        // Endpoint numbers are parsed as decimal, so "1" to "4" fill epName[0] to epName[3].
        // Numbers out of range are skipped, and a non-numeric number is logged and skipped without
        // stopping the loop.
        List<Endpoint> endpoints =  device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    int index = Integer.parseInt(endpoint.epNum);
                    if (index -1 >= 0 && index - 1< epName.length) {
                        epName[index - 1] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < SWITCH_COUNT; i++) {
            // Only state 0 draws the off image; every other value draws the on image.
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
            }
            // A key with no alias falls back to a label built from i + 1, so index 2 shows the
            // number 3.
            if (epName[i] != null) {
                tv_status[i].setText(epName[i]);
            } else {
                tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back pops a visible top fragment first and leaves the activity only when no such
        // fragment is shown.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread. The cache lookup goes into a local first, so device keeps its last
     * value when the cache has dropped it and the screen finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 redraws for any device; action 1 redraws only for an event about this device.
        // Any other action only swaps in the cached reference.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1
                && event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }

    /**
     * Tells the base activity to close this screen on logout.
     */
    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
