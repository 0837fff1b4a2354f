/*
 * Shows a five-button scene remote in which each button shows the scene bound to its endpoint or a
 * blank placeholder, and a sixth button in the layout is hidden. Tapping a button opens
 * SelectSceneActivity with the button index and its current scene id. The chosen scene comes back
 * through onActivityResult and is sent with modifyEpBind, and on success the properties are
 * fetched again so updateView redraws from the new endpoint list. Button index i maps to endpoint
 * number i + 1 in both directions, and sceneId and sceneName hold the bindings between redraws.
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

/**
 * 场景遥控器面板
 */
public class LegrandRemoteControlDetailActivity extends BaseSupportActivity {
    /**
     * Request code that onActivityResult checks before reading a scene selection result.
     */
    static private final int REQUEST_SELECT_SCENE = 1;
    static private final int SWITCH_COUNT = 5;
    private Device        device;
    private TitleView     titleView;
    private View          layout_offline;
    private View          layout_device;
    private ImageView[]   btn_switch      = new ImageView[SWITCH_COUNT];
    private TextView[]    tv_status       = new TextView[SWITCH_COUNT];
    /**
     * Icon drawn for button i once it has a bound scene; the order follows the button index.
     */
    private int[]         SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch_rc_lg4,
            R.mipmap.icon_scene_switch_rc_lg3,
            R.mipmap.icon_scene_switch_rc_lg2,
            R.mipmap.icon_scene_switch_rc_lg1,
            R.mipmap.icon_scene_switch_rc_lg5};

    /**
     * Scene bindings for each button, filled from the endpoint list; a null id means the button
     * has no bound scene.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];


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
                        Intent intent = new Intent(LegrandRemoteControlDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        btn_switch[0] = (ImageView) findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = (ImageView) findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);
        btn_switch[2] = (ImageView) findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);
        btn_switch[3] = (ImageView) findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);
        btn_switch[4] = (ImageView) findViewById(R.id.btn_switch5);
        btn_switch[4].setOnClickListener(this);

        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);
        tv_status[2] = (TextView) findViewById(R.id.tv_status3);
        tv_status[3] = (TextView) findViewById(R.id.tv_status4);
        tv_status[4] = (TextView) findViewById(R.id.tv_status5);

        //按键6 不在这个场景里面使用
        findViewById(R.id.layout_btn6).setVisibility(View.INVISIBLE);
        // Without a cached device nothing can be drawn, so the activity finishes before updateView
        // reads device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draws the cached bindings at once, then fetches fresh properties, which redraw the
        // screen on success.
        updateView();
        getDeviceData();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_legrand_rc_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any of the five buttons opens scene selection for its index, whatever its current
        // binding.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]){
                startBindScene(i);
            }
        }
    }

    /**
     * Sends the 0-based index and the current scene id, which is null if the button is unbound;
     * onActivityResult reads the index back from the result.
     */
    private void startBindScene(int epId) {
        Intent intent = new Intent(LegrandRemoteControlDetailActivity.this, SelectSceneActivity.class);
        intent.putExtra("index", epId);
        intent.putExtra("sceneId", sceneId[epId]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Failures are ignored, so the screen keeps its cached bindings.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // onEvent can set device to null while the request is pending.
                if (device == null) {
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

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Endpoint number "3" fills slot 2. Out-of-range or non-numeric numbers are skipped, and
        // slots with no matching endpoint keep their previous binding.
        List<Endpoint> endpoints =  device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    int index = Integer.parseInt(endpoint.epNum);
                    index = index - 1;
                    if (index >= 0 && index < sceneName.length) {
                        sceneId[index] = endpoint.bindId;
                        sceneName[index] = endpoint.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < SWITCH_COUNT; i++) {
            // An unbound button shows the blank icon and a fixed label; a bound button shows its
            // position's icon and the bindName from the endpoint.
            if (sceneId[i] == null) {
                tv_status[i].setText("未绑定场景");
                btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                tv_status[i].setText(sceneName[i]);
            }
        }
    }

    private void bindScene(int epId, String sceneId, String sceneName) {
        // The endpoint is sent as a 1-based string, so index 2 becomes "3". On success the data is
        // reloaded so the new binding shows; a failure shows the error message.
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, (epId + 1) + "", 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // device is checked because onEvent can set it to null before the response
                // arrives.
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
        // Only an OK result that carries data starts a bind, so a cancelled picker changes
        // nothing. A missing index extra defaults to 0, which binds the first button.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK && data != null) {
            int epId = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String sceneName = data.getStringExtra("name");
            bindScene(epId, sceneId, sceneName);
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
     * Runs on the main thread; the device is read from the cache again each time, and the screen
     * closes if it has been removed.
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
        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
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
