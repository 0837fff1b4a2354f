/*
 * Shows a three-button scene switch and binds one scene to each button. The device is read from
 * the application's device cache by the "deviceId" extra, drawn from cached data, and then
 * refreshed from the server. Every refresh ends in updateView, which maps endpoint numbers onto
 * the three binding slots and redraws the buttons. A button tap opens SelectSceneActivity for a
 * result, onActivityResult hands the choice to bindScene, and a successful bind fetches properties
 * again. Device events from the event bus reload the device from the cache and redraw.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.Endpoint;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneSw3DetailActivity extends BaseSupportActivity {

    /**
     * Lets onActivityResult tell the scene picker's reply apart from other results.
     */
    private static final int REQUEST_SELECT_SCENE = 1;
    private static final int SWITCH_COUNT = 3;

    private Device device;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    /**
     * Icon for each button once it has a scene; entry i is used for button i+1, and the order
     * differs from the two-button screen.
     */
    private int SCENE_IMAGE_RES[] = {R.mipmap.icon_scene_switch2, R.mipmap.icon_scene_switch1, R.mipmap.icon_scene_switch3}; // default bind scene image

    /**
     * Slot i mirrors the binding of endpoint i+1 as of the last updateView; a null id means
     * unbound.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_scene_sw3_detail;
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
                        Intent intent = new Intent(SceneSw3DetailActivity.this, DeviceMoreActivity.class);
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

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);

        // A device missing from the cache closes the screen before updateView or getDeviceData can
        // read it.
        String dev = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(dev);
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
    public void onClickView(View v) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each button opens the picker for its own slot.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }


    /**
     * Sends the slot index, which the picker returns unchanged, and the current scene id, which
     * the picker uses to preselect a row.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(SceneSw3DetailActivity.this, SelectSceneActivity.class);
        intent.putExtra("index",index);
        intent.putExtra("sceneId",sceneId[index]);
        startActivityForResult(intent,REQUEST_SELECT_SCENE);
    }

    /**
     * Stores fresh properties on the held device and redraws; on failure the screen keeps showing
     * the earlier data.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {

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

        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint ep : endpoints) {
                try {
                    // Endpoint numbers are 1-based: epNum "3" fills slot 2, the third button,
                    // while "4" or "0" fall outside the range and are skipped. A non-numeric epNum
                    // is logged and ignored. Slots that no endpoint maps to keep what they held
                    // before.
                    int id = Integer.parseInt(ep.epNum) - 1;
                    if (id >=0 && id < sceneName.length) {
                        sceneId[id] = ep.bindId;
                        sceneName[id] = ep.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < SWITCH_COUNT; i++) {
            // An unbound slot shows the unbound text and the blank icon; a bound slot shows its
            // own icon and the scene name.
            if (sceneId[i] == null) {
                tv_status[i].setText("未绑定场景");
                btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                tv_status[i].setText(sceneName[i]);
            }
        }
    }

    /**
     * Index 2 becomes endpoint "3". The scene id is null when the picker's no-binding row was
     * picked. After success the properties are fetched again so the buttons reflect the device's
     * reported state; failure shows the server message.
     */
    private void bindScene(int index, String sceneId, String name) {
        String epNum = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                getDeviceData();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                ToastUtil.show(errorMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK && data != null) {
            // The picker writes its result onto the intent it received, so "index" carries the
            // slot from startBindScene; 0 is only the fallback.
            int index = data.getIntExtra("index",0);
            String sceneId = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index,sceneId,name);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first closes a visible top fragment and leaves the screen only when there is none.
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
        // Uses a local variable so the held device stays set until a replacement is known; a
        // device no longer in the cache closes the screen.
        Device latest = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (latest == null) {
            finish();
            return;
        }
        device = latest;
        // Action 0 redraws unconditionally; action 1 redraws only if the event's device has this
        // device's id.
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
