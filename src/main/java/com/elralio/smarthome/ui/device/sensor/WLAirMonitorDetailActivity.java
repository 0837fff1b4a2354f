/*
 * Displays one air-monitor device's state and six readings: temperature, humidity, PM2.5, CO2,
 * PM1.0 and PM10. initView looks up the device in the application cache by the "deviceId" extra
 * and closes the screen if it is absent. It then draws the cached state once and requests fresh
 * properties, which trigger a second redraw on success. updateView draws the online or offline
 * layout, parses the reported JSON into the reading fields, and gives each value a text label. The
 * label is taken from a threshold ladder. DeviceEvent posts re-read the device from the cache and
 * redraw it, so the field device can be replaced at any time.
 */
package com.elralio.smarthome.ui.device.sensor;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.sensor.data.AirRadioData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WLAirMonitorDetailActivity extends BaseSupportActivity{
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private Device device;

    /**
     * These defaults persist between draws. updateView only overwrites a reading whose field is
     * present in the reported JSON, so a missing field shows its previous value, or this default
     * the first time.
     */
    private float pm25 = 25.0f;
    private float temperature = 26.0f;
    private float humidity = 49.0f;
    private float co2 = 529;
    private float pm1d0 = 30;
    private float pm10 = 30;

    private TextView tv_temperature;
    private TextView tv_temperature_desc;
    private TextView tv_humidity;
    private TextView tv_humidity_desc;
    private TextView tv_pm25;
    private TextView tv_pm25_desc;
    private TextView tv_co2;
    private TextView tv_co2_desc;
    private TextView tv_pm1d0;
    private TextView tv_pm1d0_desc;
    private TextView tv_pm10;
    private TextView tv_pm10_desc;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_en_wl;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title starts as the unknown-device text and is replaced by the alias on every
        // updateView. The More button reads device.deviceId at click time, so it uses whatever
        // instance onEvent last stored.
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WLAirMonitorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        tv_pm25 = findViewById(R.id.tv_pm25);
        tv_pm25_desc = findViewById(R.id.tv_pm25_desc);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_temperature_desc = findViewById(R.id.tv_temperature_desc);
        tv_humidity = findViewById(R.id.tv_humidity);
        tv_humidity_desc = findViewById(R.id.tv_humidity_desc);
        tv_co2 = findViewById(R.id.tv_co2);
        tv_co2_desc = findViewById(R.id.tv_co2_desc);
        tv_pm1d0 = findViewById(R.id.tv_pm1d0);
        tv_pm1d0_desc = findViewById(R.id.tv_pm1d0_desc);
        tv_pm10 = findViewById(R.id.tv_pm10);
        tv_pm10_desc = findViewById(R.id.tv_pm10_desc);

        // The device must already be in the application cache. updateView dereferences it without
        // a check, so the screen finishes before any drawing when the lookup misses.
        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        // Cached data is drawn first so the screen is filled at once. The fetch that follows
        // redraws only if it succeeds.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    // 获取设备数据
    private void getDeviceData() {
        // A failure is ignored, so the cached readings stay on screen. The null check on success
        // covers the case where onEvent cleared the device while the request was pending.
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
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * The online flag only switches which of the two layouts is visible. The readings are redrawn
     * only when a reported string is present, and they are redrawn even while the offline layout
     * hides them.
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
        String thingData = device.getThingData().getProperties().getMetadata().getReported();
        if (thingData != null) {
            // Each reading is parsed independently, so a partial report updates just the values it
            // contains.
            AirRadioData airRadioData = JSON.parseObject(thingData, AirRadioData.class);
            if (airRadioData.CurrentTemperature != null) {
                temperature = airRadioData.CurrentTemperature.value;
            }
            if (airRadioData.CurrentHumidity != null) {
                humidity = airRadioData.CurrentHumidity.value;
            }
            if (airRadioData.PM2_5 != null) {
                pm25 = airRadioData.PM2_5.value;
            }
            if (airRadioData.CO2 != null) {
                co2 = airRadioData.CO2.value;
            }
            if (airRadioData.PM1_0 != null) {
                pm1d0 = airRadioData.PM1_0.value;
            }
            if (airRadioData.PM10 !=null){
                pm10 = airRadioData.PM10.value;
            }

            // 温度
            tv_temperature.setText(String.format("%s℃", (int)temperature));
            // 温度描述
            if (temperature <= -20) {
                tv_temperature_desc.setText("小心冻伤");
            } else if (temperature <= 0) {
                tv_temperature_desc.setText("注意防寒");
            } else if (temperature <= 10) {
                tv_temperature_desc.setText("添加棉衣");
            } else if (temperature <= 15) {
                tv_temperature_desc.setText("大衣围巾");
            } else if (temperature <= 22) {
                tv_temperature_desc.setText("请穿外套");
            } else if (temperature <= 28) {
                tv_temperature_desc.setText("温馨小窝");
            } else if (temperature <= 36) {
                tv_temperature_desc.setText("短袖T恤");
            } else if (temperature <= 39) {
                tv_temperature_desc.setText("小心中暑");
            } else {
                tv_temperature_desc.setText("注意高温");
            }
            // 湿度
            tv_humidity.setText(String.format("%s%%RH", (int)humidity));
            // 湿度描述
            if (humidity <= 20) {
                tv_humidity_desc.setText("注意加湿");
            } else if (humidity <= 44) {
                tv_humidity_desc.setText("湿度偏低");
            } else if (humidity <= 65) {
                tv_humidity_desc.setText("舒适湿度");
            } else if (humidity <= 79) {
                tv_humidity_desc.setText("湿度偏高");
            } else {
                tv_humidity_desc.setText("谨防霉菌");
            }

            // PM2.5浓度
            tv_pm25.setText(String.format("%s\u03bcg/m\u00b3", pm25));
            // PM2.5描述
            if (pm25 <= 35) {
                tv_pm25_desc.setText("优");
            } else if (pm25 <= 75) {
                tv_pm25_desc.setText("良");
            } else if (pm25 <= 115) {
                tv_pm25_desc.setText("轻度污染");
            } else if (pm25 <= 150) {
                tv_pm25_desc.setText("中度污染");
            } else if (pm25 <= 250) {
                tv_pm25_desc.setText("重度污染");
            } else {
                tv_pm25_desc.setText("严重污染");
            }

            // CO2浓度
            tv_co2.setText(String.format("%sppm", (int)co2));
            // CO2描述
            if (co2 <= 484) {
                tv_co2_desc.setText("空气清新");
            } else if (co2 <= 799) {
                tv_co2_desc.setText("空气清新");
            } else if (co2 <= 999) {
                tv_co2_desc.setText("空气良好");
            } else if (co2 <= 1499) {
                tv_co2_desc.setText("建议通风");
            } else if (co2 <= 2419) {
                tv_co2_desc.setText("闷憋烦躁");
            } else if (co2 <= 3499) {
                tv_co2_desc.setText("空气污浊");
            } else {
                tv_co2_desc.setText("无法呼吸");
            }

            // PM1d0浓度
            tv_pm1d0.setText(String.format("%s\u03bcg/m\u00b3", (int)pm1d0));
            // PM1d0描述
            if (pm1d0 <= 35) {
                tv_pm1d0_desc.setText("优");
            } else if (pm1d0 <= 75) {
                tv_pm1d0_desc.setText("良");
            } else if (pm1d0 <= 115) {
                tv_pm1d0_desc.setText("轻度污染");
            } else if (pm1d0 <= 150) {
                tv_pm1d0_desc.setText("中度污染");
            } else if (pm1d0 <= 250) {
                tv_pm1d0_desc.setText("重度污染");
            } else {
                tv_pm1d0_desc.setText("严重污染");
            }

            // PM10浓度
            tv_pm10.setText(String.format("%s\u03bcg/m\u00b3", (int)pm10));
            // PM10描述
            if (pm10 <= 50) {
                tv_pm10_desc.setText("优");
            } else if (pm10 <= 150) {
                tv_pm10_desc.setText("良");
            } else if (pm10 <= 250) {
                tv_pm10_desc.setText("轻度污染");
            } else if (pm10 <= 350) {
                tv_pm10_desc.setText("中度污染");
            } else if (pm10 <= 420) {
                tv_pm10_desc.setText("重度污染");
            } else {
                tv_pm10_desc.setText("严重污染");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // The device is re-read from the cache on every event while it is still known, because the
        // cached instance may have been replaced. If it is gone, the screen closes.
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws whichever device the event concerns. Action 1 redraws only when the
        // event carries this device's id. Every other action only refreshes the cached instance.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device == null) {
                return;
            }
            if (!TextUtils.equals(device.deviceId, event.device.deviceId)) {
                return;
            }
            updateView();
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
