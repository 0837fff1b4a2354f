/*
 * Detail screen for a mechanical-arm device that shows whether the arm is closed, open, paused or
 * unknown and lets the user toggle it. initView resolves the device from the application cache by
 * the "deviceId" extra, draws cached data, then requests fresh properties. updateView parses the
 * reported JSON into operationMode and armPosition, then picks image, text and button style from
 * operationMode alone. The button publishes a toggle command, and the redraw comes later from the
 * fetch callback or DeviceEvent bus events.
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
import com.elralio.smarthome.ui.device.safety.data.MechanicalArmData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MechanicalArmDetailActivity extends BaseSupportActivity {
    //view
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private ImageView iv_status;
    private TextView tv_status;
    private TextView btn_open;
    //data
    private Device device;
    /**
     * Arm mode from reported properties, with 0 closed, 1 open, 2 paused and anything else
     * unknown. It starts at 0 and is kept when a report omits it.
     */
    private int operationMode;
    /**
     * Filled from the reported Position field, but updateView draws nothing from it.
     */
    private int armPosition;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_mechanical_arm;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MechanicalArmDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_open = findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);


        String deviceId = getIntent().getStringExtra("deviceId");
        // A missing cache entry closes the screen, and the return avoids dereferencing null below.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null){
            finish();
            return;
        }
        // The cached data is shown immediately; the fetch redraws on success and leaves the view
        // as is on failure.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }


    @Override
    public void onClickView(View v) {
        if(v == btn_open){
            if(operationMode == -1){
                return;
            }
            // This toggles the mode: 0 sends 1, and 1, 2 or an unknown value all send 0. For
            // example, a paused arm (2) is sent 0.
            PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode==  0 ? 1 : 0));
        }
    }

    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The device field may have been nulled by onEvent before the response arrives, so
                // stale responses are ignored.
                if(device == null){
                    return;
                }
                // The fetched data is stored on the cached Device object, which makes it visible
                // to other cache readers.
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
        // Nested getters must be non-null here; only a null reported string is skipped.
        String propertiesStr = device.getThingData().getProperties().getMetadata().getReported();
        if(propertiesStr != null){
            MechanicalArmData safetyData = JSON.parseObject(propertiesStr, MechanicalArmData.class);
            if(safetyData.OperationMode != null){
                operationMode = safetyData.OperationMode.value;
            }
            if(safetyData.Position != null){
                armPosition = safetyData.Position.value;
            }
        }

        // The button reads open only for mode 0 and close for every other mode, which matches the
        // command the click sends.
        switch (operationMode){
            case 0:{
                iv_status.setImageResource(R.mipmap.image_safety_arm_close);
                tv_status.setText(R.string.status_off);
                btn_open.setText(R.string.open);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_active);
                break;
            }
            case 1:{
                iv_status.setImageResource(R.mipmap.image_safety_arm_open);
                tv_status.setText(R.string.status_open);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
            }
            case 2:{
                iv_status.setImageResource(R.mipmap.image_safety_arm_open);
                tv_status.setText(R.string.status_pause);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
            }
            // Any mode outside 0–2 shows the unknown image and tip but keeps the close button.
            default:{
                iv_status.setImageResource(R.mipmap.image_safety_arm_unknown);
                tv_status.setText(R.string.status_unknown_tip);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
            }
        }

    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped before the activity handles back.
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
        // The device is re-read from the cache on each event, and the screen closes if it is gone.
        // The field stays null afterward for the guards above.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null){
            finish();
            return;
        }
        // Action 0 redraws unconditionally, while action 1 redraws only for an event about this
        // same deviceId.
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
