/*
 * Drives a detail screen with one on/off switch and five scene buttons for a single device. The
 * switch is endpoint 1 and the scene buttons are endpoints 2 to 6. updateView takes the switch
 * state from the reported JSON and takes the switch alias and the bound scene ids and names from
 * the endpoint list, then draws them. Tapping the switch publishes a toggle, tapping its name
 * opens a rename dialog, and tapping a scene button opens SelectSceneActivity, whose result is
 * sent as an endpoint binding. After a rename or a binding succeeds, properties are fetched again
 * and the view is redrawn, and each DeviceEvent also triggers a redraw.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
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

public class MultiSwitch1And5DetailActivity extends BaseActivity {
    private TitleView titleView;
    private View offlineLayout;
    private View deviceLayout;

    /**
     * Per-switch view arrays with one slot each. Their ids are looked up by the names btn_switch1,
     * layout_name1 and tv_status1.
     */
    private final ImageView[] switchButtons = new ImageView[1];
    private final TextView[] switchStatusTexts = new TextView[1];
    private final View[] switchNameLayouts = new View[1];

    /**
     * Five scene slots whose ids are btn_scene_switchN and tv_scene_statusN for N from 1 to 5.
     * Slot i belongs to endpoint i + 2.
     */
    private final ImageView[] sceneIcons = new ImageView[5];
    private final TextView[] sceneTexts = new TextView[5];


    private Device device;

    /**
     * Icon shown for a bound scene slot, picked by slot index. updateView reads the first five
     * entries.
     */
    private final int[] switchIcons = new int[]{R.mipmap.icon_scene_switch1, R.mipmap.icon_scene_switch2, R.mipmap.icon_scene_switch3, R.mipmap.icon_scene_switch4, R.mipmap.icon_scene_switch5, R.mipmap.icon_scene_switch6};
    /**
     * Last reported on/off value per switch, starting at 0. Only index 0 is set and read, and a
     * value of -1 makes the switch ignore taps.
     */
    private final int[] switchStates = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Endpoint alias for the switch; it stays null until an endpoint numbered 1 reports one.
     */
    private final String[] switchAliases = new String[1];
    /**
     * Bound scene id and name per slot, null until an endpoint reports them. They are never
     * cleared, so a slot missing from a later endpoint list keeps its old binding.
     */
    private final String[] sceneIds = new String[5];
    private final String[] sceneNames = new String[5];


    public boolean shouldShowTitleBar() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_multi_switch_1_5_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The left button routes through onBackPressedSupport, so a visible top fragment is popped
        // before the activity is left.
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
                        Intent intent = new Intent(MultiSwitch1And5DetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);

        for (int i = 0; i < switchButtons.length; i++) {
            // Ids are resolved from names at run time, so the layout must define every one of
            // these names for the listeners to be set.
            switchButtons[i] = findViewById(getResources().getIdentifier("btn_switch" + (i + 1), "id", getPackageName()));
            switchButtons[i].setOnClickListener(this);

            switchNameLayouts[i] = findViewById(getResources().getIdentifier("layout_name" + (i + 1), "id", getPackageName()));
            switchNameLayouts[i].setOnClickListener(this);

            switchStatusTexts[i] = findViewById(getResources().getIdentifier("tv_status" + (i + 1), "id", getPackageName()));
        }


        for (int i = 0; i < sceneIcons.length; i++) {
            sceneIcons[i] = findViewById(getResources().getIdentifier("btn_scene_switch" + (i + 1), "id", getPackageName()));
            sceneIcons[i].setOnClickListener(this);
            sceneTexts[i] = findViewById(getResources().getIdentifier("tv_scene_status" + (i + 1), "id", getPackageName()));
        }

        String deviceId = getIntent().getStringExtra("deviceId");
        // updateView and the click handlers use device without checks, so a device missing from
        // the cache ends the activity first.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        updateView();
        fetchThingData();
    }

    @Override
    public void onBackPressedSupport() {
        BackHandlerFragment backHandlerFragment = (BackHandlerFragment) getTopFragment();
        if (backHandlerFragment != null && backHandlerFragment.isSupportVisible()) {
            backHandlerFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openSceneSelector uses. A result with no index binds slot 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            int index = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index, sceneId, name);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < switchButtons.length; i++) {
            if (v == switchButtons[i]) {
                if (switchStates[i] != -1) {
                    // A reported state of 0 sends 1, and any other state sends 0, to endpoint i +
                    // 1. Example: switch 0 reporting 1 sends value 0 to endpoint 1. The return
                    // keeps a switch tap from reaching the scene loop.
                    PublishHelper.publishRequest(CommandBuilder.buildSwitchCommand(device.deviceId, device.type, i + 1, switchStates[i] == 0 ? 1 : 0));
                }
                return;
            }
        }

        for (int i = 0; i < sceneIcons.length; i++) {
            if (v == sceneIcons[i]) {
                openSceneSelector(i);
            }
        }
    }

    private void renameSwitch(int index, String name) {
        // An empty or null name shows a toast and sends nothing. Otherwise the endpoint numbered
        // index + 1 is renamed, and the data is fetched again so the new alias appears.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
        } else {
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1), name, new CommonApiListener<Object>() {
                @Override
                public void onFail(int code, String message) {
                    ToastUtil.show(message);
                }

                @Override
                public void onSuccess(Object data) {
                    fetchThingData();
                }
            });

        }
    }

    private void bindScene(int index, String sceneId, String sceneName) {
        // scene buttons follow the switch endpoint, so the first one is endpoint 2
        String endpointId = String.valueOf(index + 1 + 1);
        // Slot 4 therefore binds endpoint 6. On success the data is fetched again so the new scene
        // name shows, and on failure the server message is shown as a toast.
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, endpointId, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onFail(int code, String message) {
                ToastUtil.show(message);
            }

            @Override
            public void onSuccess(Object data) {
                fetchThingData();
            }
        });
    }

    private void openSceneSelector(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        // The slot index and the current scene id go to the selector. onActivityResult reads
        // index, sceneId and name back from its result.
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneIds[index]);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClickView(View v) {
        for (int i = 0; i < switchNameLayouts.length; i++) {
            if (v == switchNameLayouts[i]) {
                // The loop variable is copied into a local because the anonymous listener can only
                // capture an effectively final value.
                int index = i;
                // The dialog opens with the current alias, which is null until an endpoint reports
                // one.
                DialogFactory.createInputDialog(this, getString(R.string.rename), switchAliases[i], "", new DialogListeners.OnNameConfirmListener() {
                    @Override
                    public void onConfirm(String name) {
                        renameSwitch(index, name);
                    }
                }).show();
                return;
            }
        }
    }

    private void fetchThingData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int code, String message) {

            }

            @Override
            public void onSuccess(ThingData data) {
                // Failures leave the view unchanged. On success the new data replaces the device's
                // thing data and the screen is redrawn.
                device.thingData = data;
                updateView();
            }
        });

    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            SwitchData status = JSON.parseObject(reported, SwitchData.class);
            // Only PowerSwitch_1 is copied, into switchStates[0]. A missing value keeps the
            // previous state.
            IntegerValueBean[] isOns = new IntegerValueBean[]{status.PowerSwitch_1, status.PowerSwitch_2, status.PowerSwitch_3, status.PowerSwitch_4};
            for (int i = 0; i < 1; i++) {
                if (isOns[i] != null) {
                    switchStates[i] = isOns[i].value;
                }
            }
        }

        // endpoint 1 is the switch, endpoints 2 to 6 are the scene buttons
        List<Endpoint> epArray = device.getThingData().getEndpointData().endpoints;
        if (epArray != null) {
            for (Endpoint ep : epArray) {
                try {
                    // Example: epNum "4" fills scene slot 2, while "0" and "7" fall outside both
                    // ranges and are skipped. A non-numeric epNum is logged and skipped without
                    // stopping the loop.
                    int epNumber = Integer.parseInt(ep.epNum);
                    if (epNumber >= 1 && epNumber < 1 + 1) {
                        switchAliases[epNumber - 1] = ep.alias;
                    } else if (epNumber - 2 >= 0 && epNumber - 2 < sceneNames.length) {
                        sceneIds[epNumber - 2] = ep.bindId;
                        sceneNames[epNumber - 2] = ep.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        }
        for (int i = 0; i < 1; i++) {
            // Only a state of 0 shows the off image. A state of 1, -1 or any other value shows the
            // on image.
            if (switchStates[i] == 0) {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button);
            }
            if (switchAliases[i] != null) {
                switchStatusTexts[i].setText(switchAliases[i]);
            } else {
                // Without an alias the label falls back to a numbered default, so the first switch
                // reads 开关1.
                switchStatusTexts[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }

        for (int i = 0; i < 5; i++) {
            // A slot counts as bound by its scene id alone. A bound slot shows its stored name,
            // which is null if the endpoint had no bindName.
            if (sceneIds[i] == null) {
                sceneTexts[i].setText("未绑定场景");
                sceneIcons[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                sceneIcons[i].setImageResource(switchIcons[i]);
                sceneTexts[i].setText(sceneNames[i]);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent e) {
        if (device == null) {
            return;
        }
        // The fresh cache entry replaces the field only when it is present, so device never
        // becomes null here and a removed device closes the screen.
        Device temp = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (temp == null) {
            finish();
            return;
        }
        this.device = temp;
        // Action 0 redraws for any device. Action 1 redraws only for an event about this device.
        switch (e.action) {
            case 0:
                updateView();
                break;
            case 1:
                if (e.device != null && TextUtils.equals(device.deviceId, e.device.deviceId)) {
                    updateView();
                }
                break;
            default:
                break;
        }
    }
}
