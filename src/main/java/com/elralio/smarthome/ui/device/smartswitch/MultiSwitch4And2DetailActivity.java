/*
 * Shows and controls one multi-endpoint switch device with four on/off channels and two
 * scene-binding slots. initView wires the views, takes the device from the application cache by
 * the "deviceId" extra, draws from cached data, then asks the server for fresh properties through
 * refreshDevice, which stores them on the device and redraws. Switch taps publish a toggle command
 * through PublishHelper, name taps open a rename dialog, and scene taps open SelectSceneActivity
 * for a result that is sent as an endpoint binding. The same device object and state arrays are
 * shared by all these paths, and DeviceEvent messages from EventBus swap in the cached device and
 * redraw.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.Endpoint;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogFactory;
import com.elralio.smarthome.support.view.dialog.DialogListeners;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwitchData;
import com.elralio.smarthome.R;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiSwitch4And2DetailActivity extends BaseActivity {

    private TitleView titleView;
    private View offlineLayout;
    private View deviceLayout;


    /**
     * Entry i belongs to switch endpoint i + 1, so index 0 is endpoint "1" and index 3 is endpoint
     * "4".
     */
    private final ImageView[] switchButtons = new ImageView[4];
    private final TextView[] switchStatusTexts = new TextView[4];
    private final View[] switchNameLayouts = new View[4];


    /**
     * Scene slot i belongs to endpoint i + 5, so slot 0 is endpoint "5" and slot 1 is endpoint
     * "6".
     */
    private final ImageView[] sceneButtons = new ImageView[2];
    private final TextView[] sceneStatusTexts = new TextView[2];

    /**
     * Picked by scene slot index in refreshUi when that slot has a bound scene.
     */
    private final int[] sceneIcons = {
            R.mipmap.icon_scene_switch1,
            R.mipmap.icon_scene_switch2,
            R.mipmap.icon_scene_switch3,
            R.mipmap.icon_scene_switch4,
            R.mipmap.icon_scene_switch5,
            R.mipmap.icon_scene_switch6
    };

    private Device device;


    /**
     * Filled for indices 0 to 3 from the reported PowerSwitch_1 to PowerSwitch_4 values: 0 is
     * drawn as off, any other value as on, and -1 also makes onClick ignore taps on that switch.
     */
    private final int[] switchStates = {0, 0, 0, 0, 0, 0};
    /**
     * Stays null until an endpoint numbered 1 to 4 is read; a null alias makes refreshUi show the
     * default numbered label.
     */
    private final String[] switchAliases = new String[4];
    /**
     * A null id means the slot has no bound scene, which refreshUi draws as blank.
     */
    private final String[] sceneIds = new String[2];
    private final String[] sceneNames = new String[2];



    public boolean hasTitleBar() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_multi_switch_4_2_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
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
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MultiSwitch4And2DetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);

        // The ids are built from names at runtime, so the layout must define btn_switch1 to
        // btn_switch4, layout_name1 to layout_name4 and tv_status1 to tv_status4; for i = 2 this
        // looks up "btn_switch3".
        for (int i = 0; i < 4; i++) {
            switchButtons[i] = findViewById(getResources().getIdentifier("btn_switch" + (i + 1), "id", getPackageName()));
            switchButtons[i].setOnClickListener(this);

            switchNameLayouts[i] = findViewById(getResources().getIdentifier("layout_name" + (i + 1), "id", getPackageName()));
            switchNameLayouts[i].setOnClickListener(this);

            switchStatusTexts[i] = findViewById(getResources().getIdentifier("tv_status" + (i + 1), "id", getPackageName()));
        }

        for (int i = 0; i < 2; i++) {
            sceneButtons[i] = findViewById(getResources().getIdentifier("btn_scene_switch" + (i + 1), "id", getPackageName()));
            sceneButtons[i].setOnClickListener(this);
            sceneStatusTexts[i] = findViewById(getResources().getIdentifier("tv_scene_status" + (i + 1), "id", getPackageName()));
        }



        // Without a cached device the activity finishes before any refresh, so every later method
        // can read device without a null check.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Drawing cached data first fills the screen at once; refreshDevice then replaces it when
        // the server replies.
        refreshUi();
        refreshDevice();
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible top fragment and only falls back to the default back behaviour
        // when there is none.
        BackHandlerFragment fragment = (BackHandlerFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in openSceneSelector; a missing "index" extra
        // defaults to scene slot 0.
        if (requestCode == 1) {  //绑定场景
            if (resultCode == RESULT_OK && data != null) {
                int index = data.getIntExtra("index", 0);
                String id = data.getStringExtra("sceneId");
                String name = data.getStringExtra("name");
                bindScene(index, id, name);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < 4; i++) {
            if (v == switchButtons[i]) {
                if (switchStates[i] == -1) {
                    return;
                }
                // Sends 1 when the stored state is 0 and 0 otherwise; for example a tap on the
                // third switch (i = 2) with state 1 sends endpoint 3, value 0. The image is not
                // changed here; it changes only when refreshUi runs again.
                PublishHelper.publishRequest(CommandBuilder.buildSwitchCommand(device.deviceId, device.type, i + 1, switchStates[i] == 0 ? 1 : 0));
                return;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (v == sceneButtons[i]) {
                openSceneSelector(i);
            }
        }
    }

    @Override
    public void onClickView(View view) {
        for (int i = 0; i < 4; i++) {
            if (view == switchNameLayouts[i]) {
                // Copied into a local because the loop variable changes and cannot be captured by
                // the anonymous listener.
                int index = i;
                // The dialog starts with the current alias, which is null for a switch that has
                // never been named.
                DialogFactory.createInputDialog(this, getString(R.string.rename), switchAliases[i],
                        "", new DialogListeners.OnNameConfirmListener() {
                            @Override
                            public void onConfirm(String newName) {
                                renameSwitch(index, newName);
                            }
                        }).show();
                return;
            }
        }
    }

    private void bindScene(int index, String sceneId, String name) {
        // Slot 0 becomes endpoint "5" and slot 1 becomes "6", the reverse of the epNum - 1 - 4
        // mapping in refreshUi.
        String epNum = String.valueOf(index + 1 + 4);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                // Re-fetching lets refreshUi read the new bindId and bindName from the endpoint
                // data.
                refreshDevice(); //重新获取一下最新数据
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    private void renameSwitch(int index, String newName) {
        // Null or empty names are rejected locally and no request is made.
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.show("名称不能为空");
        } else {
            // Endpoint numbers "1" to "4" name the switches, matching the alias mapping in
            // refreshUi.
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1), newName,
                    new CommonApiListener<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            refreshDevice();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            ToastUtil.show(msg);
                        }
                    });
        }
    }

    private void refreshDevice() {
        // On failure nothing happens, so the screen keeps the last data it drew.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                device.thingData = thingData;
                refreshUi();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void openSceneSelector(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        // The current binding, null when the slot is unbound, is passed so the selector can show
        // it.
        intent.putExtra("sceneId", sceneIds[index]);
        startActivityForResult(intent, 1);
    }

    private void refreshUi() {
        // Assumes getThingData() and its properties, metadata and endpoint data are present; only
        // the reported string and the endpoint list are checked for null.
        titleView.title(device.getAlias());

        if (device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }

        String data = device.getThingData().getProperties().getMetadata().getReported();

        // A missing PowerSwitch field leaves the earlier state in switchStates, so states carry
        // over between refreshes.
        if (data != null) {
            SwitchData switchData = JSON.parseObject(data, SwitchData.class);
            IntegerValueBean[] values = new IntegerValueBean[]{
                    switchData.PowerSwitch_1,
                    switchData.PowerSwitch_2,
                    switchData.PowerSwitch_3,
                    switchData.PowerSwitch_4
            };
            for (int i = 0; i < values.length; i++) {
                IntegerValueBean value = values[i];
                if (value != null) {
                    switchStates[i] = value.value;
                }
            }
        }

        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if (endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // Examples: epNum "3" gives 2, which is a switch alias; "6" gives 5, then 1,
                    // which is scene slot 2; "9" gives 8, then 4, and is skipped; a non-numeric
                    // epNum is logged and skipped.
                    int index = Integer.parseInt(endpoint.epNum) - 1;
                    if (index >= 0 && index < 4) {
                        // Aliases and bindings are only overwritten, never cleared, so an endpoint
                        // missing from a later reply keeps its old values.
                        switchAliases[index] = endpoint.alias;
                    } else {
                        index = index - 4;
                        if (index >= 0 && index < sceneNames.length) {
                            sceneIds[index] = endpoint.bindId;
                            sceneNames[index] = endpoint.bindName;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            // Only 0 shows the off image; any other value, -1 included, shows the on image.
            if (switchStates[i] == 0) {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button);
            }
            if (switchAliases[i] != null) {
                switchStatusTexts[i].setText(switchAliases[i]);
            } else {
                // Default label for an unnamed switch, numbered 1 to 4.
                switchStatusTexts[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }

        for (int i = 0; i < 2; i++) {
            // Slots without a scene id get the blank icon and the unbound text; a bound slot shows
            // its slot icon and bindName.
            if (sceneIds[i] == null) {
                sceneStatusTexts[i].setText("未绑定场景");
                sceneButtons[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                sceneButtons[i].setImageResource(sceneIcons[i]);
                sceneStatusTexts[i].setText(sceneNames[i]);
            }
        }
    }

    /**
     * Delivered on the main thread, so it can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // The device is read from the cache again on every event, and the screen closes if the
        // device has been removed.
        Device current = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (current == null) {
            finish();
            return;
        }
        device = current;
        // Action 1 falls through into case 0 only after the device check passes, action 0 always
        // redraws, and any other action only swaps in the cached device without redrawing.
        switch (event.action) {
            case 1:
                // only refresh for events about this device
                if (event.device == null || !TextUtils.equals(device.deviceId, event.device.deviceId))
                    return;
            case 0:
                refreshUi();
            default:
                break;
        }
    }
}
