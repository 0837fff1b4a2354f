/*
 * Shows a single-button scene switch and lets the user bind one scene to it. initView fetches the
 * device from the application's device cache, draws it from cached data and then loads fresh
 * properties from the server. updateView maps endpoint numbers onto the single slot and records
 * the bound scene in the sceneId and sceneName arrays. Tapping the button opens
 * SelectSceneActivity for a result, whose choice onActivityResult forwards to bindScene; a
 * successful bind refetches and redraws. onEvent re-reads the device from the cache on each
 * DeviceEvent and closes the screen when it is missing.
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

public class SceneSw1DetailActivity extends BaseSupportActivity {
    // 每个开关就是一个EP
    private static final int SWITCH_COUNT = 1;
    private static final int REQUEST_SELECT_SCENE = 1;

    private Device device; // 设备
    private TitleView titleView;
    private View layout_offline, layout_device;
    /**
     * Slot i of these arrays serves the button for endpoint i+1; with SWITCH_COUNT of 1 there is
     * only slot 0.
     */
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    /**
     * Image shown in each slot once a scene is bound; indexed by slot in updateView, so it needs
     * SWITCH_COUNT entries.
     */
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch3,
    };

    /**
     * Binding state per slot taken from the endpoint data; a null id means the slot is drawn as
     * unbound.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_scene_sw1_detail;
    }

    @Override
    protected void initView() {
        // Views are found before the device check, because updateView writes to each of them. The
        // title placeholder is overwritten with the device alias in updateView.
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
                        Intent intent = new Intent(SceneSw1DetailActivity.this, DeviceMoreActivity.class);
                        // device is read at tap time, picking up the reference most recently
                        // stored by onEvent.
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = (ImageView) findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        tv_status[0] = (TextView) findViewById(R.id.tv_status1);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // 设备被删除了就直接finish
        if (device == null) {
            finish();
            return;
        }
        // Fills the screen from cached data first; getDeviceData then replaces it with server data
        // and redraws.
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

    /**
     * super.onClick runs first. The tapped view is then compared by identity with the switch
     * button, and the scene picker opens for that slot.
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
     * Passes the slot index and its current scene id. onActivityResult takes the index back from
     * the result, defaulting to 0 if it is missing.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        this.startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    /**
     * On success the new ThingData is set on the cached Device and the screen redrawn. A failure
     * is ignored, so the cached state stays on screen.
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
            public void onFail(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Assumes device, its thing data and its endpoint data are all non-null; none of them is
     * checked before use.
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
                    // Endpoint numbers are 1-based and only endpoint 1 fits: epNum "1" gives index
                    // 0, while "2" gives index 1, which equals the array length and is skipped. A
                    // non-numeric epNum throws NumberFormatException, which is logged, and that
                    // endpoint is skipped.
                    int epId = Integer.parseInt(endpoint.epNum);
                    int index = epId - 1;
                    if (index < 0 || index >= sceneName.length) {
                        continue;
                    }
                    sceneId[index] = endpoint.bindId;
                    sceneName[index] = endpoint.bindName;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // With no bound id the slot shows the placeholder text and the blank icon. Otherwise it
        // shows its image and the scene name.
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
     * Maps the slot back to a 1-based endpoint number, so slot 0 becomes "1". On success the
     * properties are reloaded so the displayed binding matches the server. On failure the server's
     * message is shown as a toast.
     */
    private void bindScene(int index, String id, String name) {
        String epNum = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, id, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                if (device == null) {
                    return;
                }
                getDeviceData();
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                ToastUtil.show(errorMessage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed scene-picker result that carries data leads to a bind.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK && data != null) {
            int index = data.getIntExtra("index", 0);
            String id = data.getStringExtra("sceneId");
            String name = data.getStringExtra("name");
            bindScene(index, id, name);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped instead of leaving; with none, back falls through to
        // the default. The cast assumes any top fragment is a BaseSupportFragment.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment == null || !topFragment.isSupportVisible()) {
            super.onBackPressedSupport();
        } else {
            topFragment.pop();
        }
    }

    /**
     * Runs on the main thread as it may redraw views. The device is first reloaded from the cache,
     * and the screen finishes if the device has disappeared.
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
        // Action 0 redraws for any device; action 1 redraws only when the event's device id
        // matches this one.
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
