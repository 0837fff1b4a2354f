/*
 * Shows a temperature-and-humidity sensor as two raw readings plus one comfort verdict, and sets a
 * matching cold, comfortable or hot background image. The device is found in the application cache
 * by the "deviceId" intent extra, drawn from cached data, then refreshed from DeviceApiUnit.
 * Device events on the main thread re-read the cache and redraw, finishing the screen once the
 * device is gone. updateView parses the reported JSON into TempHumiData and sorts the reading pair
 * into one of eleven temperature and humidity regions. Each region is then drawn by one of three
 * helpers, comfortable, cold or hot.
 */
package com.elralio.smarthome.ui.device.sensor;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.sensor.data.TempHumiData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TempHumiDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    private View layout_root;

    /**
     * Title and tip strings for the comfort verdicts; updateView decides which title is shown with
     * which tip.
     */
    private static final String lang_title_01 = "湿冷";
    private static final String lang_txt_01 = "注意保暖，建议除湿";

    private static final String lang_title_02 = "偏冷";
    private static final String lang_txt_02 = "注意保暖";

    private static final String lang_title_03 = "寒冷";
    private static final String lang_txt_03 = "防寒保暖，刻不容缓";

    private static final String lang_title_04 = "干冷";
    private static final String lang_txt_04 = "注意保暖，补充水分";

    private static final String lang_title_05 = "潮湿";
    private static final String lang_txt_05 = "影响身体健康，建议除湿";

    private static final String lang_title_06 = "舒适";
    private static final String lang_txt_06 = "注意补充水分";

    private static final String lang_title_07 = "干燥";
    private static final String lang_txt_07 = "注意防暑降温，建议除湿";

    private static final String lang_title_08 = "湿热";
    private static final String lang_txt_08 = "注意防暑降温";

    private static final String lang_title_09 = "偏热";
    private static final String lang_txt_09 = "防暑降温，刻不容缓";

    private static final String lang_title_10 = "炎热";
    private static final String lang_txt_10 = "注意防暑降温，补充水分";

    private static final String lang_title_11 = "干热";
    private static final String lang_txt_11 = "温湿度适宜";

    private TextView tv_content;
    private TextView tv_temperature;
    private TextView tv_humidity;

    private Device device;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_temphumi_detail;
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected void initView() {
        layout_root = findViewById(R.id.layout_root);

        titleView = findViewById(R.id.title_view);
        // Dark title bar with white back and more icons, set over the image backgrounds. Back goes
        // through onBackPressedSupport so that a visible fragment is popped first.
        titleView.title(getString(R.string.unknown_device)).setDarkMode(true)
                .left(R.mipmap.icon_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressedSupport();
            }
        }).right(R.mipmap.icon_more_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DeviceMoreActivity with the id of the device shown here.
                Intent intent = new Intent(TempHumiDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        tv_content = findViewById(R.id.tv_content);

        tv_temperature = findViewById(R.id.tv_temperature);
        tv_humidity = findViewById(R.id.tv_humidity);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An id with no cached device finishes the screen before any drawing or request, so later
        // methods assume device is set.
        if(device==null){
            finish();
        }else {
            // Draws cached data first, then refreshes from the network.
            updateView();
            getDeviceData();
        }
    }

    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // A reply arriving after onEvent set device to null is dropped.
                if(device == null){
                    return;
                }
                // Stores the reply on the device object so later redraws, including event-driven
                // ones, read it.
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) { }
        });
    }

    private void updateView(){
        titleView.title(device.getAlias());

        String raw = device.getThingData().getProperties().getMetadata().getReported();
        if(raw!=null){
            TempHumiData data = JSON.parseObject(raw, TempHumiData.class);

            // Defaults used for classification when a reading is absent or not a number. In the
            // not-a-number case the text view still shows the raw string, but the verdict is
            // computed from 20 degrees or 50 percent.
            float temperature=20, humidity=50;
            if(data.CurrentTemperature!=null){
                // The reported value is a string and is shown exactly as received.
                tv_temperature.setText(data.CurrentTemperature.value);
                try {
                    temperature = Float.parseFloat(data.CurrentTemperature.value);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                // An absent reading shows a dash placeholder.
                tv_temperature.setText("--");
            }
            if(data.CurrentHumidity!=null){
                tv_humidity.setText(data.CurrentHumidity.value);
                try {
                    humidity = Float.parseFloat(data.CurrentHumidity.value);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                tv_humidity.setText("--");
            }

            // Regions are tested in order and the first match wins. For example, humidity 85 at 10
            // degrees matches this branch, and 50 percent at 25 degrees reaches the comfortable
            // branch.
            if(humidity>=80 && humidity<=100 && temperature<=18){
                cold(lang_title_01, lang_txt_01);
            }else if(humidity>=30 && humidity<80 && temperature>=0 && temperature<=18){
                cold(lang_title_02, lang_txt_02);
            }else if(humidity>=30 && humidity<80 && temperature<0){
                cold(lang_title_03, lang_txt_03);
            }else if(humidity>=0 && humidity<30 && temperature<=18){
                cold(lang_title_04, lang_txt_04);
            }else if(humidity>=80 && humidity<=100 && temperature>18 && temperature<=27){
                cold(lang_title_05, lang_txt_05);
            }else if(humidity>=30 && humidity<80 && temperature>18 && temperature<=27){
                comfortable(lang_title_06, lang_txt_11);
            }else if(humidity>=0 && humidity<30 && temperature>18 && temperature<=27){
                hot(lang_title_07, lang_txt_06);
            }else if(humidity>=80 && humidity<=100 && temperature>27 && temperature<=60){
                hot(lang_title_08, lang_txt_07);
            }else if(humidity>=30 && humidity<80 && temperature>27 && temperature<=40){
                hot(lang_title_09, lang_txt_08);
            }else if(humidity>=30 && humidity<80 && temperature>40 && temperature<=60){
                hot(lang_title_10, lang_txt_09);
            }else if(humidity>=0 && humidity<30 && temperature>27){
                hot(lang_title_11, lang_txt_10);
            }

        }
    }

    /**
     * The three helpers differ only in the background image; each writes the title and tip
     * separated by one space.
     */
    private void comfortable(String title, String tips){
        tv_content.setText(String.format("%s %s", title, tips));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_comfortable);
    }

    private void cold(String title, String tips){
        tv_content.setText(String.format("%s %s", title, tips));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_cold);
    }

    private void hot(String title, String tips){
        tv_content.setText(String.format("%s %s", title, tips));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_hot);
    }

    @Override
    public void onBackPressedSupport() {
        // Pops the top fragment when one is visible; otherwise falls back to the default back
        // handling.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if(fragment != null && fragment.isSupportVisible()){
            fragment.pop();
        }else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // A null device means the screen is already finishing, so the event is ignored.
        if(device == null){
            return;
        }
        // Re-reads the device by id so the screen follows the cache's current entry, and closes
        // when it is gone.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null){
            finish();
            return;
        }
        // Action 0 redraws regardless of the device named. Action 1 redraws only for this device's
        // id, and other actions are ignored.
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
