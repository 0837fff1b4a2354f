/*
 * Runs the detail screen for a four-button scene switch, where every button only triggers a scene
 * and has no on/off state or mode. initView looks up the Device in the application cache by the
 * "deviceId" extra, draws cached data and then fetches fresh properties. Tapping a button opens
 * the scene picker, the result is bound to that button's endpoint, and a refetch redraws it
 * through updateView. sceneId and sceneName are filled by updateView and read by startBindScene,
 * with index i meaning endpoint i + 1.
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

public class WLSceneSw4DetailActivity extends BaseSupportActivity {

    private static final int SWITCH_COUNT = 4;
    private static final int REQUEST_SELECT_SCENE = 1;

    private Device device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    private View layout_offline;
    private View layout_device;
    private TitleView titleView;

    /**
     * Icon for each button when it has a bound scene, indexed by button position.
     */
    private int[] SCENE_IMAGE_RES = new int[]{R.mipmap.icon_scene_sw_lg1_1, R.mipmap.icon_scene_rest, R.mipmap.icon_scene_sw_lg1_2, R.mipmap.icon_scene_media};

    /**
     * Bound scene per button; null shows the unbound state. Only updateView writes these.
     */
    private String[] sceneId = new String[]{null, null, null, null};
    private String[] sceneName = new String[]{null, null, null, null};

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
                        Intent intent = new Intent(WLSceneSw4DetailActivity.this, DeviceMoreActivity.class);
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
        btn_switch[3] = findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);
        tv_status[3] = findViewById(R.id.tv_status4);

        // A device missing from the cache finishes the screen before any fetch; otherwise cached
        // data is drawn before getDeviceData returns.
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
     * Each of the four buttons always opens the scene picker; there is no toggle.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }

    /**
     * Left empty; this screen has no views handled here.
     */
    @Override
    public void onClickView(View v) {

    }

    /**
     * Sends the button index and its current scene id; the index comes back in the result to pick
     * the endpoint.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    /**
     * Stores fresh properties and redraws; a failed fetch leaves the view as it was. The null
     * check stops a late reply after onEvent has cleared device.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (null == device) {
                    return;
                }
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * Maps endpoints to buttons by number: "4" goes to index 3, and the bound sceneName.length
     * equals SWITCH_COUNT, so numbers outside 1..4 are ignored. Non-numeric values are logged and
     * skipped. A null bindId from the server shows the button as unbound.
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

        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    int epNum = Integer.parseInt(endpoint.epNum);
                    if (epNum > 0 && epNum <= sceneName.length) {
                        sceneId[epNum - 1] = endpoint.bindId;
                        sceneName[epNum - 1] = endpoint.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null id shows the blank icon and the unbound label; otherwise the button's own icon
        // and the scene name are shown.
        for (int i = 0; i < SWITCH_COUNT; i++) {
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
     * Binds the picked scene to endpoint index + 1. Success refetches unless device has been
     * cleared, and failure toasts the message.
     */
    private void bindScene(int index, final String bindSceneId, final String name) {
        String epNumber = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNumber, 1, bindSceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                if (null == device) {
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
        // Only OK results from the picker are handled; a null intent is ignored, and a missing
        // index defaults to 0, the first button.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK) {
            if (data == null) return;
            int index = data.getIntExtra("index", 0);
            String id = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index, id, name);
        }
    }

    /**
     * A visible top fragment is popped first; the activity goes back only when there is none.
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
     * device is reassigned straight from the cache, so a removed device leaves it null and
     * finishes the screen, and callbacks that arrive later stop at their null checks. Action 0
     * always redraws, and action 1 redraws only for this device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        if (null == device) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (null == device) {
            finish();
            return;
        }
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
        return R.layout.activity_ztsceneswitch_detail;
    }

}
