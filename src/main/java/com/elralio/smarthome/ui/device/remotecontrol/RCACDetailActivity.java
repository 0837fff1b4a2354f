/*
 * Shows and controls an air conditioner driven through a remote-control device. initView gives one
 * shared click listener to each button in layout_device whose tag is "btn_" plus a key of
 * RCDataMapAc.dataMap. It then loads the device from the application's device cache, finishing if
 * it is absent, draws it and fetches its properties from the server. A tap publishes a command
 * computed from the state fields, but those fields change only when updateView parses the reported
 * data. So the screen reflects a press only after a later fetch or DeviceEvent redraws it.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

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
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;
import com.elralio.smarthome.ui.device.remotecontrol.data.RCDataMapAc;

import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RCACDetailActivity extends BaseSupportActivity {

    private Device device;
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_status;

    private TextView    tv_temperature;
    private ImageView   iv_windsweeper;
    private ImageView   iv_mode;
    private ImageView   iv_wind_speed;

    /**
     * These five state fields hold the last reported values; the initial ones, such as 26 degrees,
     * apply until the reported data carries that property.
     */
    private int powerSwitch = 0;
    private int workMode = 0;
    private int windSpeed = 0;
    private int verticalSwitch = 0;
    private int temperature = 26;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_rc_ac;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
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
                        // This listener dereferences device, which is set below before the screen
                        // can be tapped; it stays set unless the activity is finishing.
                        Intent intent = new Intent(RCACDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_status = findViewById(R.id.layout_status);

        tv_temperature = (TextView) findViewById(R.id.tv_temperature);
        iv_windsweeper = (ImageView) findViewById(R.id.iv_windsweeper);
        iv_mode = (ImageView) findViewById(R.id.iv_mode);
        iv_wind_speed = (ImageView) findViewById(R.id.iv_wind_speed);

        // Keys with no matching tagged view in layout_device are skipped, so dataMap may hold
        // actions that this layout does not show.
        Iterator<String> iterator = RCDataMapAc.dataMap.keySet().iterator();
        while (iterator.hasNext()) {
            String action = iterator.next();
            View button = findButtonByAction(action);
            if (button != null) {
                button.setOnClickListener(rcButtonListener);
            }
        }

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // finish() does not return early, so the else branch is what keeps updateView and
        // getDeviceData from running with a null device.
        if (device == null) {
            finish();
        }else {
            updateView();
            getDeviceData();
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    private View.OnClickListener rcButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View button) {
            // This recovers the same dataMap key that findButtonByAction prefixed, so the tag must
            // be a String of at least four characters.
            String action = ((String)button.getTag()).substring(4);//  删除前四个字符"btn_"
            // Vibration happens only when publishRequest reports success; a failed publish or an
            // action not matched in sendActionMessage shows the failure toast.
            if(sendActionMessage(action)){
                VibratorUtil.buttonVibration();
            }else {
                ToastUtil.show("发送失败");
            }
        }
    };

    private ImageView findButtonByAction(String action){
        return (ImageView)layout_device.findViewWithTag("btn_"+action);
    }

    /**
     * Each action sends the next value derived from the cached state. Power sends 1 when
     * powerSwitch is 0, otherwise 0. Temperature moves by one with no bound here. Mode cycles
     * through 0..4, e.g. workMode 4 gives (4+1)%5 = 0. Wind speed cycles through 0..3 and the
     * sweeper through 0..1. Any other action returns false.
     */
    private boolean sendActionMessage(String action){
        if(TextUtils.equals("power", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createPowerSwitch(device.deviceId, (powerSwitch==0? 1:0)));
        }else if(TextUtils.equals("increase", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", (temperature+1)));
        }else if(TextUtils.equals("decrease", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "TargetTemperature", (temperature-1)));
        }else if(TextUtils.equals("mode", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WorkMode", ((workMode+1)%5)));
        }else if(TextUtils.equals("wind_speed", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "WindSpeed", ((windSpeed+1)%4)));
        }else if(TextUtils.equals("windsweeper", action)){
            return PublishHelper.publishRequest(RemoteControlCmdHelper.createSetValue(device.deviceId, "VerticalSwitch", ((verticalSwitch+1)%2)));
        }
        return false;
    }

    private void getDeviceData(){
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
            public void onFail(int errorCode, String msg) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if(device.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        }else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // If no reported JSON exists, the state fields keep their previous values; likewise each
        // property missing from the parsed ACData leaves its field unchanged.
        String dataString = device.getThingData().getProperties().getMetadata().getReported();
        if(dataString!=null) {
            ACData acData = JSON.parseObject(dataString, ACData.class);
            if(acData.PowerSwitch!=null){
                powerSwitch = acData.PowerSwitch.value;
            }
            if(acData.TargetTemperature!=null){
                // The (int) cast narrows the reported target temperature before it is displayed
                // and used as the base for the next increase or decrease.
                temperature = (int) acData.TargetTemperature.value;
            }
            if(acData.WorkMode!=null){
                workMode = acData.WorkMode.value;
            }
            if(acData.WindSpeed!=null){
                windSpeed = acData.WindSpeed.value;
            }
            if(acData.VerticalSwitch!=null){
                verticalSwitch = acData.VerticalSwitch.value;
            }
        }

        // INVISIBLE, rather than GONE, hides the status area while keeping its space in the layout
        // when the power is off.
        layout_status.setVisibility(powerSwitch==0? View.INVISIBLE : View.VISIBLE);
        tv_temperature.setText(String.valueOf(temperature));

        // Modes 1 to 4 have their own icons; 0 and any value outside the cycle show the auto icon.
        if(workMode==1){
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_cooling);
        }else if(workMode==2){
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_heating);
        }else if(workMode==3){
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_ventilate);
        }else if(workMode==4){
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_dehumidification);
        }else {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_auto);
        }

        // Speeds 1 to 3 have icons, and 0 or any other value shows the wind0 icon.
        if(windSpeed==1){
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind1);
        }else if(windSpeed==2){
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind2);
        }else if(windSpeed==3){
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind3);
        }else {
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind0);
        }

        // Only 0 maps to direction1; every other reported value shows direction2.
        if(verticalSwitch==0){
            iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction1);
        }else {
            iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction2);
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first, so back leaves the activity only when no such
        // fragment is shown.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if(topFragment!=null && topFragment.isSupportVisible()){
            topFragment.pop();
        }else {
            super.onBackPressedSupport();
        }
    }

    /**
     * The device is re-read from the cache because the cached object may have been replaced. If it
     * was removed, the activity closes. Action 0 always redraws, action 1 redraws only for this
     * device's id, and other actions are ignored.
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
                if(event.device!=null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                    updateView();
                }
            }
        }
    }
}
