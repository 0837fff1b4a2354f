/*
 * Shows an air-quality sensor's six readings: PM2.5, temperature, humidity, formaldehyde, CO2 and
 * PM10. Each reading gets a short rating text, and the screen switches between a device panel and
 * an offline panel. initView finds the device in the application's device cache by the "deviceId"
 * intent extra. It draws whatever data the cached object already holds, then asks DeviceApiUnit
 * for fresh properties and redraws on success. Device events delivered on the main thread re-read
 * the cache and redraw, and they close the screen once the device is gone; every redraw goes
 * through updateView.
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

public class AirRadioDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;

    private TextView tv_pm25, tv_pm25_desc;
    private TextView tv_temperature, tv_temperature_desc;
    private TextView tv_humidity, tv_humidity_desc;
    private TextView tv_formaldehyde, tv_formaldehyde_desc;
    private TextView tv_co2, tv_co2_desc;
    private TextView tv_pm10, tv_pm10_desc;

    /**
     * Last known readings, also used as fallbacks when a report lacks a property. They persist
     * across redraws, so a property missing from a newer report keeps its previous value rather
     * than resetting.
     */
    private float pm25=25, temperature=26, humidity=49, formaldehyde=0.01f, co2=529, pm10=30;

    private Device device;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_en_hw;
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens DeviceMoreActivity with the id of the device shown here, which is
                        // the same key used for the cache lookup.
                        Intent intent = new Intent(AirRadioDetailActivity.this, DeviceMoreActivity.class);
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
        tv_formaldehyde = findViewById(R.id.tv_formaldehyde);
        tv_formaldehyde_desc = findViewById(R.id.tv_formaldehyde_desc);
        tv_co2 = findViewById(R.id.tv_co2);
        tv_co2_desc = findViewById(R.id.tv_co2_desc);
        tv_pm10 = findViewById(R.id.tv_pm10);
        tv_pm10_desc = findViewById(R.id.tv_pm10_desc);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An id with no cached device closes the screen before any drawing or network request, so
        // the methods below assume device is set.
        if(device==null){
            finish();
        }else {
            // Draws from cached data first so the screen is filled before the network reply
            // arrives.
            updateView();
            getDeviceData();
        }
    }

    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // The reply can arrive after onEvent has set device to null because the device
                // left the cache; the reply is then dropped.
                if(device == null){
                    return;
                }
                // Stores the reply on the device object itself, so later redraws, including
                // event-driven ones, read it.
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) { }
        });
    }



    private void updateView(){
        titleView.title(device.getAlias());

        // Only panel visibility depends on the online state; the readings below are still parsed
        // and written while offline.
        if(device.isOnLine()){
            layout_device.setVisibility(View.VISIBLE);
            layout_offline.setVisibility(View.GONE);
        }else {
            layout_device.setVisibility(View.GONE);
            layout_offline.setVisibility(View.VISIBLE);
        }

        String raw = device.getThingData().getProperties().getMetadata().getReported();
        // With no reported JSON nothing below runs, and the text views keep their previous
        // content.
        if(raw!=null){
            AirRadioData data = JSON.parseObject(raw, AirRadioData.class);
            // Each property present in the report overwrites its field; absent ones keep the value
            // from an earlier report or the initial default.
            if(data.CurrentTemperature!=null) temperature=data.CurrentTemperature.value;
            if(data.CurrentHumidity!=null) humidity=data.CurrentHumidity.value;
            if(data.HCHO!=null) formaldehyde=data.HCHO.value;
            if(data.PM2_5!=null) pm25=data.PM2_5.value;
            if(data.CO2!=null) co2=data.CO2.value;
            if(data.PM10!=null) pm10=data.PM10.value;

            //分析温度，并更新UI
            tv_temperature.setText(String.format("%s℃", (int)temperature));
            // Bands are tested in rising order with inclusive upper limits, and the first match
            // wins. For example, 26.7 is displayed as 26℃ because the cast truncates, and it lands
            // in the sixth band (above 22, at most 28). Ratings always use the full float, not the
            // truncated display value.
            if(temperature<=-20) tv_temperature_desc.setText("小心冻伤");
            else if(temperature<=0) tv_temperature_desc.setText("注意防寒");
            else if(temperature<=10) tv_temperature_desc.setText("添加棉衣");
            else if(temperature<=15) tv_temperature_desc.setText("大衣围巾");
            else if(temperature<=22) tv_temperature_desc.setText("请穿外套");
            else if(temperature<=28) tv_temperature_desc.setText("温馨小窝");
            else if(temperature<=36) tv_temperature_desc.setText("短袖T恤");
            else if(temperature<=39) tv_temperature_desc.setText("小心中暑");
            else tv_temperature_desc.setText("注意高温");

            //分析湿度，并更新UI
            tv_humidity.setText(String.format("%s%%RH", (int)humidity));
            // Same first-match scheme: 49 fails the tests against 20 and 44 and stops at the 65
            // limit.
            if(humidity<=20) tv_humidity_desc.setText("注意加湿");
            else if(humidity<=44) tv_humidity_desc.setText("湿度偏低");
            else if(humidity<=65) tv_humidity_desc.setText("舒适湿度");
            else if(humidity<=79) tv_humidity_desc.setText("湿度偏高");
            else tv_humidity_desc.setText("谨防霉菌");

            //分析PM2.5，并更新UI
            tv_pm25.setText(String.valueOf((int)pm25));
            // A PM2.5 of 80 is past 35 and 75, so the third text is chosen.
            if(pm25<=35) tv_pm25_desc.setText("优");
            else if(pm25<=75) tv_pm25_desc.setText("良");
            else if(pm25<=115) tv_pm25_desc.setText("轻度污染");
            else if(pm25<=150) tv_pm25_desc.setText("中度污染");
            else if(pm25<=250) tv_pm25_desc.setText("重度污染");
            else tv_pm25_desc.setText("严重污染");

            //分析甲醛，并更新UI
            tv_formaldehyde.setText(String.format("%smg/m³", formaldehyde));
            // Formaldehyde is printed as the untruncated float because its thresholds are
            // hundredths; 0.05 is past 0.04 and within 0.08, giving the second text.
            if(formaldehyde<=0.04) tv_formaldehyde_desc.setText("优");
            else if(formaldehyde<=0.08) tv_formaldehyde_desc.setText("良");
            else if(formaldehyde<=0.16) tv_formaldehyde_desc.setText("轻度污染");
            else if(formaldehyde<=0.24) tv_formaldehyde_desc.setText("中度污染");
            else if(formaldehyde<=0.32) tv_formaldehyde_desc.setText("重度污染");
            else tv_formaldehyde_desc.setText("严重污染");

            //分析CO2，并更新UI
            tv_co2.setText(String.format("%sppm", (int)co2));
            // The first two CO2 bands set the same text, so every value up to 799 reads alike. A
            // value of 1200 is past 999 and stops at the 1499 limit.
            if(co2<=484) tv_co2_desc.setText("空气清新");
            else if(co2<=799) tv_co2_desc.setText("空气清新");
            else if(co2<=999) tv_co2_desc.setText("空气良好");
            else if(co2<=1499) tv_co2_desc.setText("建议通风");
            else if(co2<=2419) tv_co2_desc.setText("闷热烦躁");
            else if(co2<=3499) tv_co2_desc.setText("空气污浊");
            else tv_co2_desc.setText("无法呼吸");

            //分析PM10，并更新UI
            tv_pm10.setText(String.format("%sμg/m³", (int)pm10));
            // PM10 bands are wider than the PM2.5 ones; 160 is past 150 and within 250, giving the
            // third text.
            if(pm10<=50) tv_pm10_desc.setText("优");
            else if(pm10<=150) tv_pm10_desc.setText("良");
            else if(pm10<=250) tv_pm10_desc.setText("轻度污染");
            else if(pm10<=350) tv_pm10_desc.setText("中度污染");
            else if(pm10<=420) tv_pm10_desc.setText("重度污染");
            else tv_pm10_desc.setText("严重污染");

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // A null device means the screen is already finishing, so the event is ignored.
        if(device == null){
            return;
        }
        // Re-reads the device by id so the screen follows the cache's current entry; if the entry
        // is gone, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null){
            finish();
            return;
        }
        // Action 0 redraws regardless of which device the event carries. Action 1 redraws only
        // when the event names this device, and other actions are ignored.
        if(event.action == 0) {
            updateView();
        }else if(event.action == 1){
            if(event.device!=null && TextUtils.equals(device.deviceId, event.device.deviceId)){
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }


}
