/*
 * Shows and controls one smart switch device that has three on/off channels and three
 * scene-binding buttons. initView finds the device in the application's device cache by the
 * "deviceId" intent extra, then refreshUi paints it from the cached thing data while
 * loadDeviceData fetches fresh properties and repaints. A switch tap publishes a toggle request, a
 * scene tap opens SelectSceneActivity whose result bindScene sends to the server, and a name row
 * opens a rename dialog; both server calls reload the properties on success. DeviceEvent
 * broadcasts, delivered on the main thread, re-read the cached device and repaint.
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
import com.alibaba.fastjson.JSON;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiSwitch3And3DetailActivity extends BaseActivity {

    private View offlineLayout;
    private View onlineLayout;
    private TitleView titleView;

    private Device device;
    /**
     * The view arrays are indexed from 0 while device endpoints are numbered from 1: switch slot i
     * is endpoint i+1 and scene slot i is endpoint i+4.
     */
    private final ImageView[] switchButtons = new ImageView[3];
    private final TextView[] switchStatusViews = new TextView[3];
    private final View[] nameLayouts = new View[3];
    private final ImageView[] sceneButtons = new ImageView[3];
    private final TextView[] sceneStatusViews = new TextView[3];
    /**
     * Only the first three icons are read here, one per scene slot, chosen by the same index as
     * sceneButtons.
     */
    private final int[] sceneIconRes = {R.mipmap.icon_scene_switch1, R.mipmap.icon_scene_switch2,
            R.mipmap.icon_scene_switch3, R.mipmap.icon_scene_switch4, R.mipmap.icon_scene_switch5, R.mipmap.icon_scene_switch6};
    /**
     * Last reported on/off value per switch, 0 meaning off; only the first three entries are read
     * or written. A value of -1 makes onClick send nothing.
     */
    private final int[] switchStates = {0, 0, 0, 0, 0, 0};
    /**
     * Filled by refreshUi from endpoint data; a null entry makes the label fall back to a numbered
     * default.
     */
    private final String[] switchAliases = new String[3];
    /**
     * sceneIds and sceneNames are filled together from the same endpoint; a null id marks the slot
     * as unbound when refreshUi paints it.
     */
    private final String[] sceneIds = new String[3];
    private final String[] sceneNames = new String[3];

    public boolean isTitleBarEnabled() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_multi_switch_3_3_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the more-options screen with the same "deviceId" extra this
                        // activity was started with.
                        Intent intent = new Intent(MultiSwitch3And3DetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        offlineLayout = findViewById(R.id.layout_offline);
        onlineLayout = findViewById(R.id.layout_device);

        // Views are found by building resource names such as btn_switch1, layout_name1 and
        // tv_status1, so the layout must define these ids for numbers 1 to 3; a missing id gives a
        // null view and setOnClickListener then throws.
        for(int i=0; i<3; i++) {
            switchButtons[i] = (ImageView) findViewById(getResources().getIdentifier("btn_switch" + (i+1), "id", getPackageName()));
            switchButtons[i].setOnClickListener(this);

            nameLayouts[i] = findViewById(getResources().getIdentifier("layout_name" + (i+1), "id", getPackageName()));
            nameLayouts[i].setOnClickListener(this);

            switchStatusViews[i] = (TextView) findViewById(getResources().getIdentifier("tv_status" + (i+1), "id", getPackageName()));
        }
        // Scene views follow the same naming scheme with numbers 1 to 3.
        for(int i=0; i<3; i++) {
            sceneButtons[i] = (ImageView) findViewById(getResources().getIdentifier("btn_scene_switch" + (i+1), "id", getPackageName()));
            sceneButtons[i].setOnClickListener(this);

            sceneStatusViews[i] = (TextView) findViewById(getResources().getIdentifier("tv_scene_status" + (i+1), "id", getPackageName()));
        }

        // An unknown or missing id closes the screen before any refresh and leaves device null,
        // which onEvent checks to ignore later events.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            finish();
            return;
        }
        // Cached thing data is painted first so the screen is filled at once; the server copy
        // replaces it when loadDeviceData succeeds.
        refreshUi();
        loadDeviceData();
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment takes the back press by popping itself; otherwise the activity's
        // default back handling runs.
        BackHandlerFragment fragment = (BackHandlerFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 1 is the one openSceneSelector uses; a cancelled pick or missing data
        // changes nothing, and a result without an index extra binds slot 0.
        if(request == 1 && result == RESULT_OK && data != null) {
            int index = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index, sceneId, name);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A switch tap returns after the first match so it never reaches the scene loop. The sent
        // value is the opposite of the stored one: a stored 0 sends 1 for endpoint i+1, and any
        // other value except -1 sends 0, e.g. tapping the third switch while it reads 0 sends 1
        // for endpoint 3. The image is not changed here; it follows switchStates when refreshUi
        // next runs.
        for(int i=0; i<3; i++) {
            if(view == switchButtons[i]) {
                if(switchStates[i] != -1) {
                    PublishHelper.publishRequest(CommandBuilder.buildSwitchCommand(device.deviceId, device.type, i + 1, switchStates[i] == 0 ? 1 : 0));
                }
                return;
            }
        }
        for(int i=0; i<3; i++) {
            if(view == sceneButtons[i]) {
                openSceneSelector(i);
            }
        }
    }

    @Override
    public void onClickView(View view) {
        // The dialog is prefilled with the slot's current alias, null until endpoint data has
        // named it, and the confirmed text goes to renameSwitch for that same slot.
        for(int i=0; i<3; i++) {
            if(view == nameLayouts[i]) {
                final int switchIndex = i;
                DialogFactory.createInputDialog(this, getString(R.string.rename), switchAliases[i], "", new DialogListeners.OnNameConfirmListener() {
                    @Override
                    public void onConfirm(String name) {
                        renameSwitch(switchIndex, name);
                    }
                }).show();
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if(device == null) {
            return;
        }
        // Re-reading the cache makes refreshUi paint whatever object the cache now holds for this
        // id; if the id is gone the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null) {
            finish();
            return;
        }
        // Action 0 repaints whichever device the event names, and any action other than 0 or 1 is
        // dropped.
        int action = event.action;
        if(action != 0) {
            if(action != 1) {
                return;
            }
            // action 1 only refreshes when it concerns this device
            if(event.device == null || !TextUtils.equals(device.deviceId, event.device.deviceId)) {
                return;
            }
        }
        refreshUi();
    }

    private void bindScene(int index, String sceneId, String name) {
        // Scene slots sit after the three switch endpoints, so slot 0 maps to endpoint "4" and
        // slot 2 to "6".
        String endPointNo = (index + 1 + 3) + "";
        // On success the properties are reloaded so the new binding shows; on failure the server
        // message is toasted and the screen is left as it was.
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, endPointNo, 1, sceneId,
                new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        if(device == null) {
                            return;
                        }
                        loadDeviceData();
                    }

                    @Override
                    public void onFail(int status, String msg) {
                        ToastUtil.show(msg);
                    }
                });
    }

    private void renameSwitch(int index, String name) {
        // An empty or null name is refused locally with a toast and no request; otherwise endpoint
        // index+1 is renamed, e.g. slot 2 renames endpoint "3".
        if(TextUtils.isEmpty(name)) {
            ToastUtil.show("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, (index+1) + "", name,
                    new CommonApiListener<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            if(device == null) {
                                return;
                            }
                            loadDeviceData();
                        }

                        @Override
                        public void onFail(int status, String msg) {
                            ToastUtil.show(msg);
                        }
                    });
        }
    }

    private void loadDeviceData() {
        // A failed load does nothing, so the screen keeps showing the previous data.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
                    @Override
                    public void onSuccess(ThingData thingData) {
                        // The null check covers a callback that arrives after onEvent found the
                        // device gone and cleared the field.
                        if(device == null) {
                            return;
                        }
                        device.thingData = thingData;
                        refreshUi();
                    }

                    @Override
                    public void onFail(int status, String msg) {

                    }
                });
    }

    private void openSceneSelector(int index) {
        // The slot index travels with the request and comes back in the result, so
        // onActivityResult knows which slot to bind; the slot's current scene id, null if unbound,
        // is passed along.
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneIds[index]);
        startActivityForResult(intent, 1);
    }

    /**
     * Repaints everything from device's thing data and needs device to be non-null; it runs after
     * init, after each successful property load and from onEvent.
     */
    private void refreshUi() {
        titleView.title(device.getAlias());
        if(device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            onlineLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            onlineLayout.setVisibility(View.GONE);
        }

        // The reported properties are a JSON string parsed with fastjson into SwitchData, of which
        // only PowerSwitch_1 to PowerSwitch_3 are used; a property absent from the JSON keeps its
        // previous state instead of resetting it.
        String data = device.getThingData().getProperties().getMetadata().getReported();
        if(data != null) {
            SwitchData switchData = JSON.parseObject(data, SwitchData.class);
            IntegerValueBean[] valueBeans = new IntegerValueBean[]{switchData.PowerSwitch_1, switchData.PowerSwitch_2,
                    switchData.PowerSwitch_3, switchData.PowerSwitch_4};
            for(int i=0; i<3; i++) {
                if(valueBeans[i] != null) {
                    switchStates[i] = valueBeans[i].value;
                }
            }
        }

        // Endpoint numbers are parsed from strings and split into ranges: epNum "3" gives index 2
        // and stores a switch alias, while epNum "5" gives 4, falls outside 0..2, becomes 1 after
        // subtracting 3 and fills the second scene slot. Numbers below 1 or above 6 are ignored,
        // and a non-numeric or null epNum is logged and skipped.
        List<Endpoint> endPoints = device.getThingData().getEndpointData().endpoints;
        if(endPoints != null) {
            for(Endpoint endPoint : endPoints) {
                try {
                    int index = Integer.parseInt(endPoint.epNum) - 1;
                    if(index >= 0 && index < 3) {
                        switchAliases[index] = endPoint.alias;
                    } else {
                        index -= 3;
                        if(index >= 0 && index < sceneNames.length) {
                            sceneIds[index] = endPoint.bindId;
                            sceneNames[index] = endPoint.bindName;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any non-zero state, including -1, shows the on image.
        for(int i=0; i<3; i++) {
            if(switchStates[i] == 0) {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                switchButtons[i].setImageResource(R.mipmap.image_switch_button);
            }
            if(switchAliases[i] != null) {
                switchStatusViews[i].setText(switchAliases[i]);
            } else {
                // With no alias the label is a fixed format string filled with the 1-based switch
                // number.
                switchStatusViews[i].setText(String.format("\u5f00\u5173%s", String.valueOf(i+1)));
            }
        }

        // A bound slot gets its own icon and the scene name; an unbound slot gets a blank icon and
        // a fixed placeholder text.
        for(int i=0; i<3; i++) {
            if(sceneIds[i] != null) {
                sceneButtons[i].setImageResource(sceneIconRes[i]);
                sceneStatusViews[i].setText(sceneNames[i]);
            } else {
                sceneStatusViews[i].setText("\u672a\u7ed1\u5b9a\u573a\u666f");
                sceneButtons[i].setImageResource(R.mipmap.icon_scene_blank);
            }
        }
    }

}
