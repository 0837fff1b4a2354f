/*
 * Runs the detail screen for a three-gang switch, where each gang works either as an on/off switch
 * or as a scene trigger. initView looks up the Device in the application cache by the "deviceId"
 * extra, draws it from cached data and then fetches fresh properties. updateView fills the
 * per-gang arrays switchOnOff, switchMode, sceneId, sceneName and epName, and the click handlers
 * read those arrays to decide what to send. Renames and scene binds refetch through getDeviceData,
 * and DeviceEvent posts also redraw the screen. Index i in every array is gang i + 1 on the
 * device.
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

public class WLMetalSwitch3DetailActivity extends BaseSupportActivity {

    private static final int SWITCH_COUNT = 3;
    /**
     * Request code that onActivityResult matches to recognise results from the scene picker.
     */
    private static final int REQUEST_SELECT_SCENE = 1;

    private Device device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] btn_mode = new View[SWITCH_COUNT];
    private TextView[] tv_mode = new TextView[SWITCH_COUNT];

    private View[] layout_name = new View[SWITCH_COUNT];
    private View[] iv_name_edit = new View[SWITCH_COUNT];

    private View layout_offline;
    private View layout_device;
    private TitleView titleView;

    /**
     * Icon for each gang when it is in scene mode with a bound scene, indexed by gang position.
     */
    private int[] SCENE_IMAGE_RES = new int[]{R.mipmap.icon_scene_switch6, R.mipmap.icon_scene_switch3, R.mipmap.icon_scene_switch5};

    /**
     * Last reported on/off value per gang; 0 draws the off image. All entries start at 0 until
     * updateView reads reported properties.
     */
    private int[] switchOnOff = new int[]{0, 0, 0};
    /**
     * 0 means switch mode and any other value means scene mode, both in updateView and onClick.
     */
    private int[] switchMode = new int[]{0, 0, 0};
    /**
     * Bound scene per gang; null shows the unbound state, and updateView forces it to null while
     * the gang is in switch mode.
     */
    private String[] sceneId = new String[]{null, null, null};
    private String[] sceneName = new String[]{null, null, null};
    /**
     * Endpoint alias per gang; null makes updateView fall back to a numbered default label.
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
                         Intent intent = new Intent(WLMetalSwitch3DetailActivity.this, DeviceMoreActivity.class);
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

        btn_switch[2] = findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);

        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        layout_name[2] = findViewById(R.id.layout_name3);
        layout_name[2].setOnClickListener(this);

        iv_name_edit[0] = findViewById(R.id.iv_name_edit1);
        iv_name_edit[1] = findViewById(R.id.iv_name_edit2);
        iv_name_edit[2] = findViewById(R.id.iv_name_edit3);

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);

        btn_mode[0] = findViewById(R.id.btn_mode1);
        btn_mode[0].setOnClickListener(this);

        btn_mode[1] = findViewById(R.id.btn_mode2);
        btn_mode[1].setOnClickListener(this);

        btn_mode[2] = findViewById(R.id.btn_mode3);
        btn_mode[2].setOnClickListener(this);

        tv_mode[0] = findViewById(R.id.tv_mode1);
        tv_mode[1] = findViewById(R.id.tv_mode2);
        tv_mode[2] = findViewById(R.id.tv_mode3);

        // A device missing from the cache finishes the screen before any fetch. Otherwise cached
        // data is drawn first, so the screen is filled while getDeviceData is pending.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (null == device) {
            finish();
            return;
        } else {
            updateView();
        }
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Matches the clicked view against each gang's switch and mode buttons; the name rows are
     * matched in onClickView instead.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                // Example: gang 2 reported off (switchOnOff[1] == 0) publishes createSwitchCmd(id,
                // type, 2, 1), and when it is on the command carries 0. A stored -1 sends nothing.
                // The image is not changed here; it changes only when new reported state is drawn.
                if (switchMode[i] == 0) { //点击开关
                    if (switchOnOff[i] != -1) {
                        PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i + 1, switchOnOff[i] == 0 ? 1 : 0));
                    }
                } else { //点击选择场景
                    // In scene mode the switch button opens the scene picker instead of toggling.
                    startBindScene(i);
                }
            } else if (v == btn_mode[i]) {
                // The mode button is ignored while the stored mode is -1.
                if (switchMode[i] != -1) {
                    showModeDialog(i);
                }
            }
        }
    }

    /**
     * The popup publishes only when the picked mode differs from the stored one, so picking the
     * current mode sends nothing. The gang number sent is index + 1.
     */
    private void showModeDialog(final int index) {
        ModeSceneSelectDialog dialog = new ModeSceneSelectDialog(this);
        dialog.setPopupClickListener(new ModeSceneSelectDialog.OnPopupClickListener() {
            @Override
            public void selectMode(int mode) {
                if (switchMode[index] != mode) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchBindModeCmd(device.deviceId, device.type, index + 1, mode));
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the gang index and its current scene id to the picker; the index comes back in the
     * result and decides which gang gets bound.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    /**
     * Opens an edit dialog prefilled with the tapped gang's alias. The return stops the search
     * after the first matching row.
     */
    @Override
    public void onClickView(View v) {
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == layout_name[i]) {
                final int index = i;
                EditDialog editDialog = DialogUtil.getEditDialog(this, getString(R.string.rename), epName[i], "", new EditDialog.OkCallback() {
                    @Override
                    public void ok(String content) {
                        changeEndpointName(index, content);
                    }
                });
                editDialog.show();
                return;
            }
        }
    }

    /**
     * Empty or null content shows a toast and sends nothing. Otherwise the endpoint number is
     * index + 1 as text (index 0 becomes "1"). Success refetches so the new alias reaches
     * updateView, and failure toasts the server message.
     */
    private void changeEndpointName(final int index, final String content) {
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show("名称不能为空");
        } else {
            String epNum = String.valueOf(index + 1);
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, epNum, content, new CommonApiListener<Object>() {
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
     * Replaces device.thingData with the fetched properties and redraws; a failed fetch leaves the
     * previous data and view as they were.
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

    /**
     * Redraws in three passes in a fixed order: reported properties into state, endpoints into
     * names and bindings, then the views. The endpoint pass must come after the properties pass
     * because it reads switchMode.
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

        // The reported JSON is parsed into SwitchData. A null string skips this pass, and a
        // missing field keeps that gang's previous value instead of resetting it.
        String props = device.getThingData().getProperties().getMetadata().getReported();
        if (null != props) {
            SwitchData switchData = JSON.parseObject(props, SwitchData.class);
            IntegerValueBean[] powerSwitch = new IntegerValueBean[]{switchData.PowerSwitch_1, switchData.PowerSwitch_2, switchData.PowerSwitch_3};
            IntegerValueBean[] epMode = new IntegerValueBean[]{switchData.EpMode_1, switchData.EpMode_2, switchData.EpMode_3};
            for (int i = 0; i < SWITCH_COUNT; i++) {
                IntegerValueBean ps = powerSwitch[i];
                if (null != ps) {
                    switchOnOff[i] = ps.value;
                }
                IntegerValueBean md = epMode[i];
                if (null != md) {
                    switchMode[i] = md.value;
                }
            }
        }

        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    // epNum is text, so "2" maps to index 1. Numbers outside 1..3 are ignored, and
                    // non-numeric values are logged and skipped so one bad endpoint does not stop
                    // the rest.
                    int epNum = Integer.parseInt(endpoint.epNum);
                    if (epNum > 0 && epNum <= SWITCH_COUNT) {
                        // In switch mode any leftover binding is cleared on the endpoint object
                        // itself, so the cached thing data also holds no binding for that gang.
                        if (switchMode[epNum - 1] == 0) {
                            endpoint.bindId = null;
                            endpoint.bindName = null;
                        }
                        sceneId[epNum - 1] = endpoint.bindId;
                        sceneName[epNum - 1] = endpoint.bindName;
                        epName[epNum - 1] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Switch mode shows the edit icon, the on or off image and the alias, or a label with the
        // gang number (gang 3 formats 3 into it). Scene mode hides the edit icon and shows either
        // the blank icon with an unbound label or the gang's scene icon and scene name.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchMode[i] == 0) {
                tv_mode[i].setText("开关模式");
                iv_name_edit[i].setVisibility(View.VISIBLE);
                if (switchOnOff[i] == 0) {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                } else {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                }
                if (null != epName[i]) {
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
     * Binds the picked scene to endpoint index + 1. Success refetches, so the shown scene name
     * comes from server data; failure toasts the message.
     */
    private void bindScene(int index, final String bindSceneId, final String name) {
        String epNumber = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNumber, 1, bindSceneId, new CommonApiListener<Object>() {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the picker are handled, and a null intent is ignored. A missing
        // index extra defaults to 0, which is gang 1.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK) {
            if (data == null) return;
            int index = data.getIntExtra("index", 0);
            String id = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index, id, name);
        }
    }

    /**
     * A visible top fragment is popped first; the activity itself goes back only when there is
     * none.
     */
    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment currentFragment = (BaseSupportFragment) getTopFragment();
        if (null != currentFragment && currentFragment.isSupportVisible()) {
            currentFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread and re-reads the device from the cache so later reads use the newest
     * object; a device no longer cached finishes the screen. Action 0 redraws for any device,
     * action 1 redraws only when the event's device is this one, and other actions just swap the
     * reference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        if (null == device) {
            return;
        }
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (null == cached) {
            finish();
            return;
        }
        device = cached;
        if (deviceEvent.action == 0) {
            updateView();
        } else if (deviceEvent.action == 1) {
            if (null != deviceEvent.device && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * Layout inflated for this screen.
     */
    @Override
    protected int getContentResId() {
        return R.layout.activity_wlmetalswitch3_detail;
    }
}
