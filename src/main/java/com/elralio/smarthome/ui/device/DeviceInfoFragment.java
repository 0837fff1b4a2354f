/*
 * Shows read-only details of one device, looked up in the application's device cache by an id
 * taken from the fragment arguments. initView finds the views, initData reads the id and fills
 * them once, and the onEvent subscriber fills them again on the main thread when a device event
 * concerns this device. updateInfo is the only method that writes the views. When the cache has no
 * such device, it leaves them as they were.
 */
package com.elralio.smarthome.ui.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备信息 of the device in the "deviceId" argument, from the device cache: icon, name, device
 * ID, model, firmware version and online state, redrawn when the device changes.
 */
public class DeviceInfoFragment extends BaseSupportFragment {
    private TitleView titleView;
    private ImageView iv_icon;
    private TextView tv_name;
    private TextView tv_device_id;
    private TextView tv_device_type;
    private TextView tv_soft_version;
    private TextView tv_status;

    /**
     * Set once in initData; onEvent compares each incoming event's device against it.
     */
    private String deviceId;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device_info;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.device_more_info)).enableBack(this);
        iv_icon = rootView.findViewById(R.id.iv_icon);
        tv_name = rootView.findViewById(R.id.tv_name);
        tv_device_id = rootView.findViewById(R.id.tv_device_id);
        tv_device_type = rootView.findViewById(R.id.tv_device_type);
        tv_soft_version = rootView.findViewById(R.id.tv_soft_version);
        tv_status = rootView.findViewById(R.id.tv_status);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // getArguments() must not be null here. The fragment has to be created with a Bundle, or
        // this line throws a NullPointerException.
        deviceId = getArguments().getString("deviceId");
        updateInfo();
    }

    private void updateInfo() {
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An id that is unknown or no longer cached leaves the views showing whatever the layout
        // or the previous update put there.
        if (device == null) {
            return;
        }
        iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        tv_name.setText(device.getAlias());
        tv_device_id.setText(device.deviceId);
        tv_device_type.setText(TextUtils.isEmpty(device.type) ? getString(R.string.device_info_unknown) : device.type);
        // A non-empty softVersion wins, otherwise version is used. For example, softVersion empty
        // and version "1.2" shows "1.2". When both are empty, the line below shows the unknown
        // text.
        String version = TextUtils.isEmpty(device.softVersion) ? device.version : device.softVersion;
        tv_soft_version.setText(TextUtils.isEmpty(version) ? getString(R.string.device_info_unknown) : version);
        // Both branches are string resource ids, so the int overload of setText is used.
        tv_status.setText(device.isOnLine() ? R.string.device_info_online : R.string.device_info_offline);
    }

    @Override
    public void onClickView(View v) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Action 0 triggers a refresh whatever device the event names, even none. Any other action
        // refreshes only when the event's device id equals this page's id. The null check on
        // event.device guards the field access, and TextUtils.equals also handles a null deviceId.
        if (event.action == 0 || (event.device != null && TextUtils.equals(deviceId, event.device.deviceId))) {
            updateInfo();
        }
    }
}
