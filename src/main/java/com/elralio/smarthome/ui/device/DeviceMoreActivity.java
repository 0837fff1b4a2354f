/*
 * Shows a settings screen for one device, found in the app's device cache by the "deviceId" intent
 * extra, and closes at once if the device is not there. Owned devices get extra rows chosen by
 * DeviceMoreInfoMap from the device type. Shared devices get the rename row disabled and the area
 * row hidden. Rename and delete call DeviceApiUnit behind a loading dialog. The area and info rows
 * open fragments in layout_container. Each DeviceEvent received on the main thread reloads the
 * device from the cache, then either refreshes the name and area labels or closes the screen.
 */
package com.elralio.smarthome.ui.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.area.DeviceAreaConfigFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceMoreActivity extends BaseSupportActivity {
    /**
     * The same tag is passed to showLoadingDialog and dismissDialog so the dismiss finds the
     * dialog that was shown. Rename and delete both use it.
     */
    protected static final String GET_DATA = "get_data";
    private TitleView titleView;
    private LinearLayout layout_custom;
    private View item_device_name;
    private View item_device_info;
    private TextView tv_device_name;
    private View item_device_area;
    private TextView tv_device_area;
    private TextView btn_delete_device;
    /**
     * Reference taken from the device cache. onEvent replaces it on every event and may set it to
     * null.
     */
    protected Device device;

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_more;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.more)).enableBack(this);

        layout_custom = findViewById(R.id.layout_custom);
        item_device_name = findViewById(R.id.item_device_name);
        item_device_name.setOnClickListener(this);
        item_device_info = findViewById(R.id.item_device_info);
        item_device_info.setOnClickListener(this);
        tv_device_name = findViewById(R.id.tv_device_name);
        item_device_area = findViewById(R.id.item_device_area);
        item_device_area.setOnClickListener(this);
        tv_device_area = findViewById(R.id.tv_device_area);

        btn_delete_device = findViewById(R.id.btn_delete_device);
        btn_delete_device.setOnClickListener(this);

        // If the extra is missing or the id is not cached, the screen finishes and returns before
        // updateInfo, which would otherwise dereference a null device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null){
            finish();
            return;
        }
        if(!device.isShared()){
            // 添加设备专用的布局，分享设备不可用
            addCustomView();
        }else{
            item_device_name.setEnabled(false);
            item_device_area.setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
        }
        updateInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    private void addCustomView(){
        AbstractDeviceMoreView[] views = DeviceMoreInfoMap.getDeviceMoreView(this, device.type);
        if(views != null){
            for(AbstractDeviceMoreView view: views){
                // Each extra row is preceded by a full-width divider 0.8 dp high, converted to
                // pixels for the layout params.
                View line = new View(this);
                line.setBackgroundResource(R.color.line_undertext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(this, 0.8f));
                layout_custom.addView(line, params);
                // The row receives the device id before it is added, so it can act on this device.
                view.setDeviceId(device.deviceId);
                layout_custom.addView(view);
            }
        }
    }

    private void updateInfo(){
        tv_device_name.setText(device.getAlias());
        String areaName = device.getAreaName();
        // A null or empty area name shows the no_area placeholder instead of a blank label.
        if(TextUtils.isEmpty(areaName)){
            tv_device_area.setText(R.string.no_area);
        }else{
            tv_device_area.setText(areaName);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Fragments loaded into layout_container sit above the activity content. Back pops the
        // visible top fragment first and only otherwise leaves the screen.
        BaseSupportFragment fragment = (BaseSupportFragment)getTopFragment();
        if(fragment != null && fragment.isSupportVisible()){
            fragment.pop();
        }else{
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View v) {
        if(v == item_device_name) {
            // Shared devices return here without opening the dialog, in addition to the row being
            // disabled in initView.
            if(device.isShared()){// 分享设备不可改名
                return;
            }
            DialogUtil.getEditDialog(DeviceMoreActivity.this, getString(R.string.rename), device.getAlias(), "", new EditDialog.OkCallback() {
                @Override
                public void ok(String name) {
                    changeDeviceName(name);
                }
            }).show();
        }else if(v == item_device_area){
            // An existing fragment instance is reused if found. Its arguments are replaced each
            // time with the device's current id, type and area fields.
            DeviceAreaConfigFragment deviceAreaConfigFragment = findFragment(DeviceAreaConfigFragment.class);
            if(deviceAreaConfigFragment == null){
                deviceAreaConfigFragment = new DeviceAreaConfigFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            bundle.putString("areaCode", device.areaCode);
            bundle.putString("areaName", device.areaName);
            deviceAreaConfigFragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, deviceAreaConfigFragment, true, true);
        }else if(v == item_device_info){
            DeviceInfoFragment deviceInfoFragment = findFragment(DeviceInfoFragment.class);
            if(deviceInfoFragment == null){
                deviceInfoFragment = new DeviceInfoFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            deviceInfoFragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, deviceInfoFragment, true, true);
        }else if(v == btn_delete_device){
            // Deletion runs only from the OK button. Cancel just closes the dialog.
            CommonDialog dialog = DialogUtil.getCommonDialog(this);
            dialog.title(R.string.confirm_delete_device)
                    .content(R.string.confirm_delete_device_tip)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            deleteDevice();
                        }
                    }).show();
        }
    }

    public void deleteDevice(){
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // On success the home and simple alarm records and the device cache are refreshed from the
        // network. The screen is not finished here; onEvent finishes it once a DeviceEvent arrives
        // and the device is no longer in the cache.
        DeviceApiUnit.getInstance().unbindDevice(device.deviceId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // On failure the loading dialog closes and the server's message is shown. Local
                // state is left unchanged.
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void changeDeviceName(final String newName){
        // A null or empty name is ignored without sending a request or showing the loading dialog.
        if(TextUtils.isEmpty(newName)){
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().modifyDeviceInfo(device.deviceId, newName, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                // The cached alias changes only after the server accepts the new name. The event
                // with action 1 then tells subscribers that this single device changed.
                device.setAlias(newName);
                // action 1: 单个设备信息修改
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }

            @Override
            public void onFail(int errorCode, String msg) {
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent){
        // Reloads by id on every event, so a device removed from the cache (for example after
        // deleteDevice) leaves device null and the screen finishes.
        if(device != null) {
            device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        }
        if(device == null){
            finish();
        }else if(deviceEvent.action == 0){
            updateInfo();
        }else if(deviceEvent.action == 1 && deviceEvent.device != null){
            if(TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)){
                updateInfo();
            }
        }
    }
}
