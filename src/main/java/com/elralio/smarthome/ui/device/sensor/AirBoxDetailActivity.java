/*
 * Shows the air-quality readings of one sensor device taken from the application's device cache by
 * the id in the launching intent, and finishes if that id is not cached. updateView parses the
 * reported metadata JSON and updates seven readings: temperature, humidity, PM2.5, formaldehyde,
 * CO2, PM1.0 and PM10. It writes each value's text and picks a comfort or pollution label from
 * fixed threshold bands. It runs on cached data first, again when getDeviceData returns fresh
 * properties, and on matching DeviceEvents delivered on the main thread. A DeviceEvent may replace
 * or clear the held device.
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

public class AirBoxDetailActivity extends BaseSupportActivity {
    private Device device;

    private TitleView titleView;
    private View layout_offline;

    private View layout_device;
    private TextView tv_pm25;
    private TextView tv_pm25_desc;
    private TextView tv_temperature;
    private TextView tv_temperature_desc;
    private TextView tv_humidity;
    private TextView tv_humidity_desc;
    private TextView tv_formaldehyde;
    private TextView tv_formaldehyde_desc;
    private TextView tv_co2;
    private TextView tv_co2_desc;
    private TextView tv_pm1d0;
    private TextView tv_pm1d0_desc;
    private TextView tv_pm10;
    private TextView tv_pm10_desc;

    /**
     * Defaults stand in for any reading the device has not reported; for example, 25 for PM2.5
     * falls in the lowest band.
     */
    private float pm25 = 25;

    private float temperature = 26;
    private float humidity = 49;
    private float formaldehyde = 0.01f;
    private float co2 = 529;

    private float pm1d0 = 30;
    private float pm10 = 30;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_en_hd;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AirBoxDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        tv_pm25 = (TextView) findViewById(R.id.tv_pm25);
        tv_pm25_desc = (TextView) findViewById(R.id.tv_pm25_desc);

        tv_temperature = (TextView) findViewById(R.id.tv_temperature);
        tv_temperature_desc = (TextView) findViewById(R.id.tv_temperature_desc);
        tv_humidity = (TextView) findViewById(R.id.tv_humidity);
        tv_humidity_desc = (TextView) findViewById(R.id.tv_humidity_desc);
        tv_formaldehyde = (TextView) findViewById(R.id.tv_formaldehyde);
        tv_formaldehyde_desc = (TextView) findViewById(R.id.tv_formaldehyde_desc);
        tv_co2 = (TextView) findViewById(R.id.tv_co2);
        tv_co2_desc = (TextView) findViewById(R.id.tv_co2_desc);
        tv_pm1d0 = (TextView) findViewById(R.id.tv_pm1d0);
        tv_pm1d0_desc = (TextView) findViewById(R.id.tv_pm1d0_desc);
        tv_pm10 = (TextView) findViewById(R.id.tv_pm10);
        tv_pm10_desc = (TextView) findViewById(R.id.tv_pm10_desc);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A missing cache entry ends the activity before updateView dereferences device.
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn first; getDeviceData redraws when the server answers.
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

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // onEvent can set device to null while the request is pending, so the callback
                // returns instead of failing.
                if (device == null) {
                    return;
                }
                // The fetched properties go onto the cached device, so later event-driven redraws
                // see them too.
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
        String metaData = device.getThingData().getProperties().getMetadata().getReported();
        // All text updates sit inside this branch, so with no reported metadata the reading views
        // keep whatever the layout shows.
        if (metaData != null) {
            AirRadioData data = JSON.parseObject(metaData, AirRadioData.class);
            // Only present properties overwrite the fields, so a partial report keeps earlier or
            // default values for the rest.
            if (data.CurrentTemperature != null) {
                temperature = data.CurrentTemperature.value;
            }
            if (data.CurrentHumidity != null) {
                humidity = data.CurrentHumidity.value;
            }
            if (data.HCHO != null) {
                formaldehyde = data.HCHO.value;
            }
            if (data.PM2_5 != null) {
                pm25 = data.PM2_5.value;
            }
            if (data.CO2 != null) {
                co2 = data.CO2.value;
            }
            if (data.PM1_0 != null) {
                pm1d0 = data.PM1_0.value;
            }
            if (data.PM10 != null) {
                pm10 = data.PM10.value;
            }

            // The display truncates to an int, but the bands compare the float. For example, 22.5
            // shows "22℃" yet falls in the band up to 28, not the one up to 22.
            tv_temperature.setText(String.format("%s℃", (int) temperature));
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

            // The doubled percent sign prints a literal one, so 49 becomes "49%RH"; bands again
            // use the untruncated float.
            tv_humidity.setText(String.format("%s%%RH", (int) humidity));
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

            // PM2.5 is not cast, so the float's own text appears; the default 25 shows as
            // "25.0μg/m³".
            tv_pm25.setText(String.format("%sμg/m³", pm25));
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

            // Cutoffs are float literals compared with a float, so a value of exactly 0.04 stays
            // in the first band; 0.01 prints as "0.01mg/m³".
            tv_formaldehyde.setText(String.format("%smg/m³", formaldehyde));
            if (formaldehyde <= 0.04f) {
                tv_formaldehyde_desc.setText("优");
            } else if (formaldehyde <= 0.08f) {
                tv_formaldehyde_desc.setText("良");
            } else if (formaldehyde <= 0.16f) {
                tv_formaldehyde_desc.setText("轻度污染");
            } else if (formaldehyde <= 0.24f) {
                tv_formaldehyde_desc.setText("中度污染");
            } else if (formaldehyde <= 0.32f) {
                tv_formaldehyde_desc.setText("重度污染");
            } else {
                tv_formaldehyde_desc.setText("严重污染");
            }

            // The first two bands share one label, so the 484 cutoff does not change the text; the
            // default 529 lands in the second band.
            tv_co2.setText(String.format("%sppm", (int) co2));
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

            tv_pm1d0.setText(String.format("%sμg/m³", (int) pm1d0));
            // PM1.0 uses the same cutoffs as PM2.5 but prints truncated to an int.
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

            tv_pm10.setText(String.format("%sμg/m³", (int) pm10));
            // PM10 uses wider bands; for example, 151 skips past 150 into the third band.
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
        // Device is null only when initView finished early or an earlier event found the device
        // gone, so further events are ignored.
        if (device == null) {
            return;
        }
        // The field is replaced directly, so removal from the cache leaves it null; the guards
        // above and in the fetch callback rely on that.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
