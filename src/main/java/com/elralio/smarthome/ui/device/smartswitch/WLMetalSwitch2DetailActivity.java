/*
 * Shows and controls a two-gang metal smart switch, where each gang can also be renamed. initView
 * resolves the device from the application cache via the "deviceId" extra, draws it, and requests
 * fresh properties. Switch taps publish on/off commands over MQTT or, in scene mode, open
 * SelectSceneActivity, whose result is bound with modifyEpBind. Mode taps open
 * ModeSceneSelectDialog, and name rows open an edit dialog whose text goes to modifyEpName. Every
 * successful server change is followed by a properties fetch, and updateView rebuilds the
 * per-switch arrays and widgets from that data; DeviceEvent posts replace the device reference
 * from the cache and redraw.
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

public class WLMetalSwitch2DetailActivity extends BaseSupportActivity {

    private static final int REQUEST_SELECT_SCENE = 1;
    /**
     * Each per-switch array has this many slots; slot i belongs to endpoint i + 1.
     */
    private static final int SWITCH_COUNT = 2;

    private TitleView titleView;

    private View layout_offline, layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] btn_mode = new View[SWITCH_COUNT];
    private TextView[] tv_mode = new TextView[SWITCH_COUNT];
    /**
     * Tappable name row per switch; its taps are handled in onClickView, not by the loop in
     * onClick.
     */
    private View[] layout_name = new View[SWITCH_COUNT];
    /**
     * updateView shows this view in switch mode and hides it in scene mode.
     */
    private View[] iv_name_edit = new View[SWITCH_COUNT];

    /**
     * Scene-mode icon for each switch position, one entry per slot.
     */
    private int[] SCENE_IMAGE_RES = {R.mipmap.icon_scene_switch3, R.mipmap.icon_scene_switch5};

    private Device device;
    /**
     * Last reported power value per switch: 0 draws as off, other values draw as on, and -1 blocks
     * toggling.
     */
    private int[] switchOnOff = {0, 0};
    /**
     * A value of -1 blocks the mode dialog; any nonzero value draws as scene mode.
     */
    private int[] switchMode = {0, 0};  // 0:开关 1:场景
    private String[] sceneId = {null, null};
    private String[] sceneName = {null, null};
    /**
     * Endpoint aliases from the server; a null entry falls back to a numbered label.
     */
    private String[] epName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_wlmetalswitch2_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                }).right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WLMetalSwitch2DetailActivity.this, DeviceMoreActivity.class);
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

        iv_name_edit[0] = findViewById(R.id.iv_name_edit1);
        iv_name_edit[1] = findViewById(R.id.iv_name_edit2);

        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);

        btn_mode[0] = findViewById(R.id.btn_mode1);
        btn_mode[0].setOnClickListener(this);
        btn_mode[1] = findViewById(R.id.btn_mode2);
        btn_mode[1].setOnClickListener(this);

        tv_mode[0] = (TextView) findViewById(R.id.tv_mode1);
        tv_mode[1] = (TextView) findViewById(R.id.tv_mode2);

        // A device missing from the cache closes the screen at once, before any drawing or
        // fetching.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // The cached copy is drawn first; the fetched copy redraws once it arrives.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the switch and mode buttons are matched here; the loop breaks at the first hit.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                if (switchMode[i] == 0) {
                    // 开关模式
                    if (switchOnOff[i] != -1) {
                        // Toggles against the last reported value: 0 sends 1, and anything else
                        // sends 0. Nothing is redrawn until fresh state reaches updateView.
                        PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i + 1, switchOnOff[i] == 0 ? 1 : 0));
                    }
                } else {
                    // 场景模式
                    startBindScene(i);
                }
                break;
            } else if (v == btn_mode[i]) {
                if (switchMode[i] != -1) {
                    showModeDialog(i);
                }
                break;
            }
        }
    }

    private void showModeDialog(final int index) {
        ModeSceneSelectDialog dialog = new ModeSceneSelectDialog(this);
        dialog.setPopupClickListener(new ModeSceneSelectDialog.OnPopupClickListener() {
            @Override
            public void selectMode(int mode) {
                // An unchanged selection sends nothing; a change is published for endpoint index +
                // 1.
                if (switchMode[index] != mode) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchBindModeCmd(device.deviceId, device.type, index + 1, mode));
                }
            }
        });
        dialog.show();
    }

    /**
     * Round-trips the switch index through the picker so the result can be bound to the right
     * endpoint; the current scene id goes along.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    @Override
    public void onClickView(View view) {
        // The index is copied into a final local so the dialog callback renames the row that was
        // tapped; the dialog starts with that row's current alias.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            final int index = i;
            if (view == layout_name[i]) {
                DialogUtil.getEditDialog(this, getString(R.string.rename), epName[i], "", new EditDialog.OkCallback() {
                    @Override
                    public void ok(String name) {
                        changeEndpointName(index, name);
                    }
                }).show();
                break;
            }
        }
    }

    private void changeEndpointName(int ep, String name) {
        // An empty or null name is rejected locally, and no request is sent.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
            return;
        }
        DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(ep + 1), name, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object objectThingData) {
                // onEvent can set device to null just before finishing, so this late callback must
                // check it before fetching.
                if (device == null) {
                    return;
                }
                getDeviceData();
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * On success the server copy replaces device.thingData and the view is redrawn; errors are
     * ignored and the old state stays.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData objectThingData) {
                if (device == null) {
                    return;
                }
                device.thingData = objectThingData;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * Parses the reported JSON first, then the endpoints, then draws. The endpoint pass depends on
     * switchMode from the first pass and also collects the aliases.
     */
    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        String metaStateStr = device.getThingData().getProperties().getMetadata().getReported();
        if (metaStateStr != null) {
            SwitchData switchData = JSON.parseObject(metaStateStr, SwitchData.class);
            // Properties are mapped by position, e.g. PowerSwitch_2 to index 1; an absent property
            // keeps the old value.
            IntegerValueBean[] PowerSwitchs = {switchData.PowerSwitch_1, switchData.PowerSwitch_2};
            IntegerValueBean[] EpModes = {switchData.EpMode_1, switchData.EpMode_2};
            for (int i = 0; i < SWITCH_COUNT; i ++) {
                IntegerValueBean powerSwitchBean = PowerSwitchs[i];
                if (powerSwitchBean != null) {
                    switchOnOff[i] = powerSwitchBean.value;
                }
                IntegerValueBean modeValueBean = EpModes[i];
                if (modeValueBean != null) {
                    switchMode[i] = modeValueBean.value;
                }
            }
        }

        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    // epNum "2" gives index 1; out-of-range numbers are ignored, and unparsable
                    // ones are logged and skipped.
                    int index = Integer.parseInt(endpoint.epNum) - 1;
                    if (index >= 0 && index < SWITCH_COUNT) {
                        // Switch mode wipes the binding on the shared Endpoint object, so no stale
                        // scene is kept or shown.
                        if (switchMode[index] == 0) {
                            endpoint.bindId = null;
                            endpoint.bindName = null;
                        }
                        sceneId[index] = endpoint.bindId;
                        sceneName[index] = endpoint.bindName;
                        epName[index] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchMode[i] == 0) {
                tv_mode[i].setText("开关模式");
                iv_name_edit[i].setVisibility(View.VISIBLE);
                if (switchOnOff[i] == 0) {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                } else {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                }
                // Without an alias the label is numbered, e.g. index 1 shows 开关2.
                if (epName[i] != null) {
                    tv_status[i].setText(epName[i]);
                } else {
                    tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
                }
            } else {
                tv_mode[i].setText("场景模式");
                iv_name_edit[i].setVisibility(View.GONE);
                if (sceneId[i] == null) {
                    tv_status[i].setText("未绑定场景");
                    btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
                } else {
                    btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                    tv_status[i].setText(sceneName[i]);
                }
            }
        }
    }

    /**
     * Binds the scene to endpoint index + 1, passing 1 as the bind argument, and refetches on
     * success so the drawn binding comes from the server; failures show the server message in a
     * toast.
     */
    private void bindScene(final int index, final String sceneId, final String sceneName) {
        String endpoint = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, endpoint, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object objectThingData) {
                if (device == null) {
                    return;
                }
                getDeviceData();
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful picker result that carries data; the index defaults to switch
        // 0 when absent.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK && data != null) {
            int switchIndex = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String sceneName = data.getStringExtra("name");
            bindScene(switchIndex, sceneId, sceneName);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped before back leaves the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread. device is overwritten with the cache lookup, so it becomes null
     * when the device has been removed; the pending API callbacks check for that. Action 0 redraws
     * unconditionally, and action 1 only for this device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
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
