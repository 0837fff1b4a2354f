/*
 * Shows one air purifier's state and sends control commands for it. The device is looked up in the
 * application's device cache by the deviceId intent extra. updateView parses the
 * reported-properties JSON into seven int fields, and those fields drive the power icon, the
 * filter text, the option labels and the air-quality image. Button taps publish commands through
 * PublishHelper without changing those fields, so the screen shows a change only after fresh data
 * arrives, either from the properties request made once in initView or from a DeviceEvent.
 */
package com.elralio.smarthome.ui.device.airpurifier;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.entity.KeyValueBean;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ListSelectDialog;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.airpurifier.data.AirPurifierData;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AirPurifierDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;

    private TextView tv_filter_status;
    private TextView tv_wind_value;
    private TextView tv_ion_value;
    private TextView tv_light_value;
    private TextView tv_timer_value;

    private ImageView iv_status;
    private ImageView btn_power;

    private View btn_wind;
    private View btn_ion;
    private View btn_light;
    private View btn_timer;

    private Device device;

    /**
     * Last values read from the reported JSON. They start at these defaults, and any property
     * missing from a later report keeps its previous value, so filterRate shows 100 until a report
     * carries FilterRate.
     */
    private int powerSwitch=0;
    private int filterRate=100;
    private int airQuality=0;
    private int windSpeed=0;
    private int anion=0;
    private int light=0;
    private int timerMode=0;

    /**
     * Label/value pairs that fill the selection dialogs and also turn a reported int back into a
     * label. The value is what is sent to and read from the device, and array order is display
     * order, so sleep (0) is listed after low and high.
     */
    private static final KeyValueBean[] switchArray={
            new KeyValueBean("开",1),
            new KeyValueBean("关",0)
    };
    private static final KeyValueBean[] windSpeedArray={
            new KeyValueBean("低",1),
            new KeyValueBean("高",2),
            new KeyValueBean("睡眠",0),
            new KeyValueBean("自动",3)
    };
    /**
     * Timer values are codes, not hours: the 4-hour entry sends 3, the 8-hour entry sends 4, and 0
     * means no timer.
     */
    private static final KeyValueBean[] timerArray={
            new KeyValueBean("1小时",1),
            new KeyValueBean("2小时",2),
            new KeyValueBean("4小时",3),
            new KeyValueBean("8小时",4),
            new KeyValueBean("无",0)
    };

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_en_ps;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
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
                        // Reads device at click time, so it uses whatever object onEvent last
                        // stored.
                        Intent intent=new Intent(AirPurifierDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId",device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline=findViewById(R.id.layout_offline);
        layout_device=findViewById(R.id.layout_device);

        tv_filter_status=findViewById(R.id.tv_filter_status);
        tv_wind_value=findViewById(R.id.tv_wind_value);
        tv_ion_value=findViewById(R.id.tv_ion_value);
        tv_light_value=findViewById(R.id.tv_light_value);
        tv_timer_value=findViewById(R.id.tv_timer_value);

        iv_status=findViewById(R.id.iv_status);
        btn_power=findViewById(R.id.btn_power);

        btn_wind=findViewById(R.id.btn_wind);
        btn_ion=findViewById(R.id.btn_ion);
        btn_light=findViewById(R.id.btn_light);
        btn_timer=findViewById(R.id.btn_timer);

        // The activity itself is the listener for all five controls, and onClickView tells them
        // apart by comparing the clicked view with these fields.
        btn_wind.setOnClickListener(this);
        btn_ion.setOnClickListener(this);
        btn_light.setOnClickListener(this);
        btn_timer.setOnClickListener(this);
        btn_power.setOnClickListener(this);

        // If the cache has no device for this id, the screen closes before any view update, so the
        // rest of the class can treat device as non-null.
        String deviceId=getIntent().getStringExtra("deviceId");
        device= MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device==null){
            finish();
            return;
        }
        updateView();

        // The cached state is drawn first, and then a fresh properties request may redraw it.
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        // A current powerSwitch of 0 sends 1, and any other value sends 0. The field itself stays
        // unchanged until updateView applies a new report, and the other four controls return
        // early while it is 0.
        if(v==btn_power){
            // 打开或关闭
            PublishHelper.publishRequest(AirPurifierCmdHelper.createPowerSwitch(device.deviceId,powerSwitch==0?1:0));
        } else if(v==btn_wind){
            // 风速
            if(powerSwitch==0) return;
            // The dialog preselects the entry that matches the last reported speed. The chosen
            // item's value, not its list position, is published under WindSpeed.
            new ListSelectDialog<KeyValueBean>(this).setTitle(getString(R.string.wind_speed))
                    .setData(Arrays.asList(windSpeedArray),findBeanByValue(windSpeedArray,windSpeed))
                    .setOnSelectListener(new ListSelectDialog.OnSelectListener<KeyValueBean>() {
                        @Override
                        public void onItemSelect(int idx, KeyValueBean item) {
                            PublishHelper.publishRequest(AirPurifierCmdHelper.createSetValue(device.deviceId,"WindSpeed",item.value));
                        }
                    })
                    .show();
        } else if(v==btn_ion){
            // 负离子
            if(powerSwitch==0) return;
            new ListSelectDialog<KeyValueBean>(this).setTitle(getString(R.string.anion))
                    .setData(Arrays.asList(switchArray),findBeanByValue(switchArray,anion))
                    .setOnSelectListener(new ListSelectDialog.OnSelectListener<KeyValueBean>() {
                        @Override
                        public void onItemSelect(int idx, KeyValueBean item) {
                            PublishHelper.publishRequest(AirPurifierCmdHelper.createSetValue(device.deviceId,"StaticIon",item.value));
                        }
                    })
                    .show();
        } else if(v==btn_light){
            // 灯光
            if(powerSwitch==0) return;
            new ListSelectDialog<KeyValueBean>(this).setTitle(getString(R.string.light))
                    .setData(Arrays.asList(switchArray),findBeanByValue(switchArray,light))
                    .setOnSelectListener(new ListSelectDialog.OnSelectListener<KeyValueBean>() {
                        @Override
                        public void onItemSelect(int idx, KeyValueBean item) {
                            PublishHelper.publishRequest(AirPurifierCmdHelper.createSetValue(device.deviceId,"LightControl",item.value));
                        }
                    })
                    .show();
        } else if(v==btn_timer){
            // 定时关闭
            if(powerSwitch==0) return;
            // Sends the code from timerArray, so picking the 2-hour entry publishes Timer=2.
            new ListSelectDialog<KeyValueBean>(this).setTitle(getString(R.string.timing_closure))
                    .setData(Arrays.asList(timerArray),findBeanByValue(timerArray,timerMode))
                    .setOnSelectListener(new ListSelectDialog.OnSelectListener<KeyValueBean>() {
                        @Override
                        public void onItemSelect(int idx, KeyValueBean item) {
                            PublishHelper.publishRequest(AirPurifierCmdHelper.createSetValue(device.deviceId,"Timer",item.value));
                        }
                    })
                    .show();
        }
    }
    /**
     * Linear search that returns the first entry with the given value, or null when none matches,
     * for example for a reported windSpeed of 5.
     */
    private KeyValueBean findBeanByValue(KeyValueBean[] array,int value){
        for (KeyValueBean bean:array){
            if(bean.value==value){
                return bean;
            }
        }
        return null;
    }

    private void getDeviceData(){
        // On success, the fetched data replaces the device's thingData before the redraw. Failures
        // are ignored, which leaves the cached state on screen.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String message) {
            }
        });
    }

    private void updateView(){
        titleView.title(device.getAlias());
        // Online state only decides which layout is visible; the property fields below are still
        // read and applied while the device is offline.
        if(device.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // A null reported string leaves all seven fields as they were after the previous call.
        String reportedStr=device.getThingData().getProperties().getMetadata().getReported();
        if(reportedStr!=null){
            // Each property is applied only when it is present in the JSON, so a partial report
            // updates just the values it carries.
            AirPurifierData data=JSON.parseObject(reportedStr,AirPurifierData.class);
            if(data.PowerSwitch!=null) powerSwitch=data.PowerSwitch.value;
            if(data.FilterRate!=null) filterRate=data.FilterRate.value;
            if(data.AirQuality!=null) airQuality=data.AirQuality.value;
            if(data.WindSpeed!=null) windSpeed=data.WindSpeed.value;
            if(data.StaticIon!=null) anion=data.StaticIon.value;
            if(data.LightControl!=null) light=data.LightControl.value;
            if(data.Timer!=null) timerMode=data.Timer.value;
        }
        btn_power.setImageResource(powerSwitch==0?R.mipmap.icon_rc_power:R.mipmap.icon_rc_power_s);
        // The filter text is refreshed even when power is off, though it is visible only while the
        // device is on. For example, filterRate 80 gives 滤芯还剩80%, because %% prints a single
        // percent sign.
        tv_filter_status.setText(String.format(Locale.getDefault(),"滤芯还剩%d%%",filterRate));
        if(powerSwitch!=0){
            tv_filter_status.setVisibility(View.VISIBLE);
            tv_wind_value.setVisibility(View.VISIBLE);
            tv_ion_value.setVisibility(View.VISIBLE);
            tv_light_value.setVisibility(View.VISIBLE);
            tv_timer_value.setVisibility(View.VISIBLE);
            // Each loop sets the label from the first matching entry. An unmatched value leaves
            // the label with its previous text.
            for (KeyValueBean bean:windSpeedArray){
                if(bean.value==windSpeed){
                    tv_wind_value.setText(bean.name);
                    break;
                }
            }
            for (KeyValueBean bean:switchArray){
                if(bean.value==anion){
                    tv_ion_value.setText(bean.name);
                    break;
                }
            }
            for (KeyValueBean bean:switchArray){
                if(bean.value==light){
                    tv_light_value.setText(bean.name);
                    break;
                }
            }
            for (KeyValueBean bean:timerArray){
                if(bean.value==timerMode){
                    tv_timer_value.setText(bean.name);
                    break;
                }
            }
            // Air quality 0 to 3 selects images 1 to 4. Any other value keeps the image already
            // shown.
            if(airQuality==0){
                iv_status.setImageResource(R.mipmap.image_air_quality1);
            } else if(airQuality==1){
                iv_status.setImageResource(R.mipmap.image_air_quality2);
            } else if(airQuality==2){
                iv_status.setImageResource(R.mipmap.image_air_quality3);
            } else if(airQuality==3){
                iv_status.setImageResource(R.mipmap.image_air_quality4);
            }
        } else {
            // Power off shows the fifth image whatever airQuality is, and it hides the labels with
            // INVISIBLE so they keep their space in the layout.
            tv_filter_status.setVisibility(View.INVISIBLE);
            iv_status.setImageResource(R.mipmap.image_air_quality5);
            tv_wind_value.setVisibility(View.INVISIBLE);
            tv_ion_value.setVisibility(View.INVISIBLE);
            tv_light_value.setVisibility(View.INVISIBLE);
            tv_timer_value.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first. Only when there is none does back fall through
        // to the inherited handling.
        BaseSupportFragment fragment=(BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()){
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread, so it can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // device stays null when initView found no cached device, and in that case events are
        // ignored.
        if(device==null){
            return;
        }
        // 设备列表更新
        Device cached= MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        // The device is read again from the cache on every event, and the screen closes if the
        // device is gone.
        if(cached==null){
            finish();
            return;
        }
        // The cached object replaces the field even when the event concerns another device. A
        // redraw happens only for action 0, or for action 1 when the event's device has this
        // deviceId; any other action just swaps the reference.
        device=cached;
        if (event.action==0) {
            // 设备属性刷新
            updateView();
        } else if(event.action==1){
            // 单个设备属性刷新
            Device updateDevice=event.device;
            if(updateDevice!=null&&TextUtils.equals(device.deviceId,updateDevice.deviceId)){
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
