/*
 * Shows a four-button scene switch and binds a scene to each button, in the same flow as the
 * six-button screen. The device comes from the application cache by the "deviceId" extra; the
 * screen draws the cached state, fetches fresh properties, and redraws from the returned endpoint
 * data. A button opens SelectSceneActivity, and the returned scene goes to modifyEpBind, followed
 * by another fetch. onEvent writes the cache lookup straight into the device field, so a removed
 * device leaves it null, and both network callbacks check for that before touching it.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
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

public class ZTSceneSwitchDetailActivity extends BaseSupportActivity {

    private static final int REQUEST_SELECT_SCENE = 1;
    /**
     * Number of buttons; arrays are sized from it, and slot i pairs with endpoint i + 1.
     */
    private static final int SWITCH_COUNT = 4;

    private TitleView titleView;

    private View layout_offline;
    private View layout_device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    /**
     * Icons by slot, one for each of the four buttons, shown only when that slot has a bound
     * scene.
     */
    private int[] SCENE_IMAGE_RES = new int[] { R.mipmap.icon_scene_sw_lg1_1, R.mipmap.icon_scene_sw_lg1_2, R.mipmap.icon_scene_rest, R.mipmap.icon_scene_media };

    /**
     * Filled from endpoint data in updateView; a null id makes the slot show as unbound.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];

    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_ztsceneswitch_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // Placeholder title until updateView sets the device alias.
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
                        Intent intent = new Intent(ZTSceneSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);


        btn_switch[0] = findViewById(R.id.btn_switch1);
        // The activity is the listener for all four buttons; onClick tells them apart by
        // reference.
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

        String deviceId = getIntent().getStringExtra("deviceId");
        // A missing cache entry finishes the screen, and the early return keeps updateView and
        // getDeviceData from running on null.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            finish();
            return;
        }

        // Cached state first, then a server refresh that redraws again on success.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        for(int i = 0; i < SWITCH_COUNT; i++) {
            if(v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }

    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        // Current binding for the slot, null if none; the index is returned in the result and read
        // by onActivityResult.
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // device may have been cleared by onEvent while the request was in flight;
                // returning keeps a null device from being dereferenced.
                if(device == null) {
                    return;
                }
                // updateView reads this through getThingData; on failure nothing changes.
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int i, String s) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if(device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Endpoint epNum "1" to "4" fills slots 0 to 3, for example "4" goes to slot 3. Other
        // numbers and unparsable strings are ignored, and slots missing from the list keep earlier
        // values.
        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if(endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // endpoint numbers start at 1
                    int index = Integer.parseInt(endpoint.epNum) - 1;
                    if(index >= 0 && index < sceneName.length) {
                        sceneId[index] = endpoint.bindId;
                        sceneName[index] = endpoint.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Redraws every slot from the arrays, whether or not its endpoint was in this response.
        for(int i = 0; i < SWITCH_COUNT; i++) {
            if(sceneId[i] == null) {
                tv_status[i].setText("未绑定场景");
                btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                tv_status[i].setText(sceneName[i]);
            }
        }
    }

    private void bindScene(int index, String sceneId, String bindName) {
        // Slot to endpoint string, the inverse of updateView: slot 0 becomes "1".
        String endpoint = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, endpoint, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // Skips the refresh when onEvent has cleared the device, since getDeviceData reads
                // device.deviceId.
                if(device == null) {
                    return;
                }
                getDeviceData();
            }

            @Override
            public void onFail(int i, String s) {
                ToastUtil.show(s);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed selection that carries data starts a bind.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == Activity.RESULT_OK && data != null) {
            // An absent index falls back to slot 0.
            int index = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String bindName = data.getStringExtra("name");
            bindScene(index, sceneId, bindName);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped before the activity itself handles back.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Main-thread delivery, since redraws touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent evt) {
        if(device == null) {
            return;
        }
        // Replaces the field with the cache entry, so removal from the cache both closes the
        // screen and sets the null state the callbacks check.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null) {
            finish();
            return;
        }

        // Action 0 always redraws; action 1 redraws only for a matching device id.
        if(evt.action == 0) {
            updateView();
        } else if(evt.action == 1 && evt.device != null) {
            if(TextUtils.equals(device.deviceId, evt.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
