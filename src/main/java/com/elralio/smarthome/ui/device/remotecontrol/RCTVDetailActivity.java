/*
 * Detail screen for a TV remote-control device. It looks the device up in the application's device
 * cache by the "deviceId" extra and closes if the device is absent. Tagged buttons publish a TV
 * command for their action. The screen switches between online and offline layouts from the device
 * state. Properties fetched from the server and device events both re-run updateView, and a number
 * panel fragment can be opened over the screen.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.remotecontrol.data.RCDataMapTv;

import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @FileName: com.elralio.smarthome.ui.device.remotecontrol.RCTVDetailActivity.java
 * @Description: 电视控制器详情页面
 */

public class RCTVDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View btn_number_show;

    private Device device;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).left(R.mipmap.icon_back,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RCTVDetailActivity.this, DeviceMoreActivity.class);
                // Reads device when clicked, so the device must have been found in initView.
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_number_show = findViewById(R.id.btn_number_show);
        btn_number_show.setOnClickListener(this);

        // Uses the same "btn_" tag scheme as the AC screen. The keys of the TV data map decide
        // which buttons get the listener.
        Iterator<String> iter = RCDataMapTv.dataMap.keySet().iterator();
        String key;
        ImageView btn;

        while (iter.hasNext()) {
            key = iter.next();
            btn = findButtonByAction(key);

            if (btn != null) {
                btn.setOnClickListener(rcButtonListener);
            }
        }

        // The buttons are wired before this lookup. If the device is missing, the activity
        // finishes without loading any data.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);

        if (device == null) {
            finish();
        } else {
            updateView();
            getDeviceData();
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_rc_tv;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Searches only inside layout_device, so buttons outside it are not found.
     */
    private ImageView findButtonByAction(String action) {
        String tag = "btn_" + action;
        return (ImageView) layout_device.findViewWithTag(tag);
    }

    /**
     * No response check here. A successful publish vibrates, and a failure shows a toast.
     */
    private View.OnClickListener rcButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View button) {
            String tag = (String) button.getTag();
            // strip the "btn_" prefix
            final String action = tag.substring(4);

            boolean result = sendActionMessage(action);

            if (result) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    };

    /**
     * Power and mute always send the fixed value 1. Any other action string, taken from the tag
     * suffix, is sent as a common TV action.
     */
    private boolean sendActionMessage(String action) {
        if (TextUtils.equals("power", action)) {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createPowerSwitch(
                    device.deviceId, 1));
        } else if (TextUtils.equals("mute", action)) {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(
                    device.deviceId, "Mute", 1));
        } else {
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createTvCommonAction(
                    device.deviceId, action));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_number_show) {
            // Reuses an existing panel fragment if one is found. It is given fresh arguments each
            // time before loading into layout_container.
            RCTVNumberPanelFragment fragment = findFragment(RCTVNumberPanelFragment.class);

            if (fragment == null) {
                fragment = new RCTVNumberPanelFragment();
            }

            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        }
    }

    /**
     * On success, stores the properties on the cached device and refreshes the view. Failures are
     * ignored.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
                    @Override
                    public void onSuccess(ThingData bean) {
                        if (device == null) {
                            return;
                        }
                        device.thingData = bean;
                        updateView();
                    }

                    @Override
                    public void onFail(int resultCode, String errorMessage) {

                    }
                });
    }

    private void updateView() {
        // The title shows the device alias, replacing the placeholder set in initView.
        titleView.title(device.getAlias());

        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // If a visible fragment such as the number panel is on top, back closes it. Otherwise the
        // activity handles back normally.
        BaseSupportFragment f = (BaseSupportFragment) getTopFragment();

        if (f != null && f.isSupportVisible()) {
            f.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * Re-reads the device from the cache on every event and finishes if it is gone. Action 0
     * always refreshes the view. Action 1 refreshes only when the event is for this device, and
     * other actions only update the field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);

        if (device == null) {
            finish();
        } else {
            if (event.action == 0) {
                updateView();
            } else if (event.action == 1) {
                if (event.device != null &&
                        TextUtils.equals(device.deviceId, event.device.deviceId)) {
                    updateView();
                }
            }
        }
    }
}
