/*
 * Detail screen for a door-type detector that mirrors the human-body monitor screen and reuses its
 * layout resource, differing in the parsed data class, the enabling type, and the open/closed
 * status images. initView resolves the device from the application cache by the "deviceId" extra,
 * draws cached data, then requests fresh properties. updateView parses the reported JSON into the
 * mode and sensor fields and rebuilds all status views. DeviceEvent bus events and the fetch
 * callback both funnel into that method. The arm button publishes a toggle command and relies on a
 * later report to redraw.
 */
package com.elralio.smarthome.ui.device.safety;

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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.MagneticDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MagneticDetectorDetailActivity extends BaseSupportActivity {
    //view
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_record;
    private SafetyMonitorView safetyMonitorView;
    private ImageView iv_status;
    private TextView tv_defend,tv_status,btn_defend;
    //data
    private Device device;
    /**
     * Last arm mode from reported properties. 0 draws disarmed and anything else draws armed. The
     * initial 0 persists until a report supplies the field.
     */
    private int operationMode;
    /**
     * Last door sensor state. 0 draws the closed image, any other value the open one, and the old
     * value is kept when a report omits it.
     */
    private int sensorState;

    @Override
    protected int getContentResId() {
        // This is the same layout as the human-body screen, so both classes look up identical view
        // ids.
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MagneticDetectorDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);

        iv_status = findViewById(R.id.iv_status);
        tv_defend = findViewById(R.id.tv_defend);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        // An absent device finishes the screen, and the return stops initView before any
        // dereference.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null){
            finish();
            return;
        }
        // The arming panel and button appear only for type "DM_WL" and are hidden for every other
        // type.
        if("DM_WL".equals(device.type)){
            findViewById(R.id.layout_safety).setVisibility(View.VISIBLE);
            btn_defend.setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.layout_safety).setVisibility(View.GONE);
            btn_defend.setVisibility(View.GONE);
        }
        // The first draw uses cached data; getDeviceData redraws only on success and ignores
        // failures.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with stopAnimation in onPause so the monitor view animates only while in
        // the foreground.
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if(v == layout_record){
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            this.startActivity(intent);
        }else if(v == btn_defend){
            if(operationMode == -1){
                return;
            }
            // This toggles the mode: 0 sends 1, while 1 or any other non-zero value sends 0. No
            // view changes until the device reports back.
            PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode==  0 ? 1 : 0));
        }
    }

    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The device field can become null after a cache miss in onEvent, so a late
                // response is dropped here.
                if(device == null){
                    return;
                }
                // The fresh data is written onto the shared cached Device instance.
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int errCode, String errMsg) {

            }
        });
    }

    private void updateView(){
        titleView.title(device.getAlias());
        if(device.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        }else{
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // This expects thingData and its nested objects to exist; only a null reported string
        // skips parsing.
        String propertiesStr = device.getThingData().getProperties().getMetadata().getReported();
        if(propertiesStr != null){
            MagneticDetectorData safetyData = JSON.parseObject(propertiesStr, MagneticDetectorData.class);
            if(safetyData.OperationMode != null){
                operationMode = safetyData.OperationMode.value;
            }
            if(safetyData.SensorState != null){
                sensorState = safetyData.SensorState.value;
            }
        }

        if(operationMode == 0){
            tv_defend.setText(R.string.defend_status_off);
            btn_defend.setText(R.string.defend_on);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
        }else{
            tv_defend.setText(R.string.defend_status_on);
            btn_defend.setText(R.string.defend_off);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
        }
        if(sensorState == 0){
            iv_status.setImageResource(R.mipmap.image_safety_door_close);
            tv_status.setText(R.string.status_off);
            // The first color marks sensor state 0 (closed) and the second any other state.
            safetyMonitorView.setColor(0xFF52D279);
        }else{
            iv_status.setImageResource(R.mipmap.image_safety_door_open);
            tv_status.setText(R.string.status_open);
            safetyMonitorView.setColor(0xFFFFAA00);
        }

    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment takes the back press before the activity does.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if(fragment != null && fragment.isSupportVisible()){
            fragment.pop();
        }else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        if(device == null){
            return;
        }
        // The field is overwritten directly, so a removed device leaves it null. The null guards
        // at the start of this method and in onSuccess depend on that.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null){
            finish();
            return;
        }
        // Action 0 always redraws, while action 1 redraws only when the event's deviceId matches
        // this one.
        if(deviceEvent.action == 0){
            updateView();
        }else if( deviceEvent.action == 1) {
            if(deviceEvent.device != null && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)){
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
