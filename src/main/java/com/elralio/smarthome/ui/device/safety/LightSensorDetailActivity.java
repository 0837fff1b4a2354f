/*
 * Shows the detail screen for one light sensor. The device is looked up in the application's
 * device cache by the "deviceId" intent extra, and the activity closes at once if the lookup
 * fails. The view is drawn first from cached thing data, then again when a properties request
 * returns and on every DeviceEvent delivered on the main thread. Each redraw parses the reported
 * JSON into LightData and keeps level and lux in fields, so a value missing from a later report
 * keeps its last parsed value.
 */
package com.elralio.smarthome.ui.device.safety;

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
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.LightData;
import com.elralio.smarthome.R;

import java.util.Locale;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LightSensorDetailActivity extends BaseActivity {
    private Device device;

    private TitleView titleView;
    private View offlineLayout;
    private View deviceLayout;
    private View levelLayout;
    private ImageView statusImage;
    private TextView valueText;
    private TextView statusText;
    private TextView noLightText;

    /**
     * Brightness level code taken from lightType, starting at 0. Values 0 and 1 pick the two lower
     * images and labels, and any other value picks the top one.
     */
    private int lightLevel;
    /**
     * Lux reading taken from Brightness, starting at 0. A value of 0 or below switches the screen
     * to its no-light state whatever the level is.
     */
    private int lux;

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_light_sensor;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The placeholder title stays until updateView sets the device alias. The more button
        // passes this device's id on to DeviceMoreActivity.
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LightSensorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);
        levelLayout = findViewById(R.id.layout_level);
        statusImage = findViewById(R.id.iv_status);
        valueText = findViewById(R.id.tv_value);
        statusText = findViewById(R.id.tv_status);
        noLightText = findViewById(R.id.tv_no_light);

        String deviceId = getIntent().getStringExtra("deviceId");
        // updateView reads device without a null check, so a device missing from the cache ends
        // the activity before any drawing.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        updateView();
        // Cached data is drawn first so the screen is filled before the network reply arrives.
        fetchThingData();
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops the top fragment if it is visible, and only otherwise leaves the
        // activity.
        BackHandlerFragment backHandlerFragment = (BackHandlerFragment) getTopFragment();
        if (backHandlerFragment != null && backHandlerFragment.isSupportVisible()) {
            backHandlerFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View v) {

    }

    private void fetchThingData() {
        // Failures are ignored and the cached view stays. On success the fresh data replaces the
        // device's thing data and the view is redrawn.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int code, String message) {

            }

            @Override
            public void onSuccess(ThingData data) {
                if (device == null) {
                    return;
                }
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
        // Only a non-null reported string is parsed. Otherwise lightLevel and lux keep their
        // earlier values.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            LightData lightData = JSON.parseObject(reported, LightData.class);
            if (lightData.lightType != null) {
                lightLevel = lightData.lightType.value;
            }
            if (lightData.Brightness != null) {
                lux = lightData.Brightness.value;
            }
        }
        // Example: lux 120 with lightLevel 1 shows the middle image, the medium label and "120
        // Lux". Lux 0 hides the value and level views and shows the no-light text.
        if (lux > 0) {
            valueText.setVisibility(View.VISIBLE);
            levelLayout.setVisibility(View.VISIBLE);
            noLightText.setVisibility(View.GONE);
            if (lightLevel == 0) {
                statusImage.setImageResource(R.mipmap.image_light_sensor_level1);
                statusText.setText("当前亮度：低");
            } else if (lightLevel == 1) {
                statusImage.setImageResource(R.mipmap.image_light_sensor_level2);
                statusText.setText("当前亮度：中");
            } else {
                statusImage.setImageResource(R.mipmap.image_light_sensor_level3);
                statusText.setText("当前亮度：高");
            }
            valueText.setText(String.format(Locale.getDefault(), "%d Lux", lux));
        } else {
            statusImage.setImageResource(R.mipmap.image_light_sensor_level0);
            valueText.setVisibility(View.GONE);
            levelLayout.setVisibility(View.GONE);
            noLightText.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent e) {
        if (device == null) {
            return;
        }
        // The device is re-read from the cache on every event, so a device that has been removed
        // closes the screen.
        Device temp = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        this.device = temp;
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device. Action 1 redraws only when the event names this device,
        // and other actions do nothing.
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
