/*
 * Shows a two-button scene switch and lets the user bind a scene to each button. initView takes
 * the device from the application's device cache using the "deviceId" extra, draws it from cached
 * data, and then fetches fresh properties. Each fetch ends in updateView, which copies endpoint
 * bindings into the sceneId and sceneName slots and redraws both buttons. Tapping a button opens
 * SelectSceneActivity for a result, onActivityResult sends the choice through bindScene, and a
 * successful bind triggers another fetch.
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

public class SceneSw2DetailActivity extends BaseSupportActivity {

    /**
     * Request code that onActivityResult checks to recognise the scene picker's reply.
     */
    private static final int REQUEST_SELECT_SCENE = 1;
    private static final int SWITCH_COUNT = 2;

    private Device device;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    /**
     * Icon shown for a button once it has a bound scene; entry i belongs to button i+1.
     */
    private int SCENE_IMAGE_RES[] = {R.mipmap.icon_scene_switch1, R.mipmap.icon_scene_switch3}; // default bind scene image

    /**
     * Slot i holds the binding of endpoint i+1 and is filled by updateView; a null id marks the
     * button as unbound. startBindScene passes the current id to the picker so the picker can
     * preselect it.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];


    @Override
    protected int getContentResId() {
        return R.layout.activity_scene_sw2_detail;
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
                        Intent intent = new Intent(SceneSw2DetailActivity.this, DeviceMoreActivity.class);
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

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);

        // Without a cached device the screen closes before updateView or getDeviceData run,
        // because both read device.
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
        // Each switch button starts the binding flow for its own slot index.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }

    /**
     * The slot index is passed along so that it comes back in the result.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(SceneSw2DetailActivity.this, SelectSceneActivity.class);
        intent.putExtra("index",index);
        intent.putExtra("sceneId",sceneId[index]);
        startActivityForResult(intent,REQUEST_SELECT_SCENE);
    }

    /**
     * On success the fetched data is stored on the device object and the screen is redrawn; a
     * failure is ignored, so the earlier data stays on screen.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (device == null) {
                    return;
                }
                device.thingData = bean;
                updateView();
            }
            @Override
            public void onFail(int errorCode,String errorMsg) {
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
                    // Endpoint numbers start at 1, so epNum "2" gives id 1, the second button.
                    // Here epNum "3" gives 2 and fails the range check. A non-numeric epNum
                    // throws, is logged and is skipped. A slot that no endpoint maps to keeps its
                    // earlier value.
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
            // A null bind id, whether it was never set or was overwritten by endpoint data, shows
            // the unbound text and the blank icon.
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
     * Turns the slot index back into an endpoint number, so index 0 becomes "1". The scene id is
     * null when the picker's no-binding row was chosen. Success re-fetches properties so the
     * screen shows what the device now reports; failure shows the server message.
     */
    private void bindScene(int index, String sceneId, String name) {
        String epNum = String.valueOf(index + 1);

        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                if (device == null) {
                    return;
                }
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
            // The picker returns the intent it was started with, so "index" is the slot that
            // startBindScene sent.
            int index = data.getIntExtra("index",0);
            String sceneId = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index,sceneId,name);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only when there is none does back leave the
        // screen.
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
        // The latest cached object replaces the held one; if it is gone, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 always redraws; action 1 redraws only when the event names this device.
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
