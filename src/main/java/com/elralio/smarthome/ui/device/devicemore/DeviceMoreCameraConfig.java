/*
 * A device-more entry that loads the camera settings fragment into the host activity's container.
 * The id and type come from the Device object returned by getDevice rather than from the bare
 * deviceId field.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.os.Bundle;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.lechange.LechangeCameraConfigFragment;

/**
 * 摄像机设置: the breathing light and the image reverse (LechangeCameraConfigFragment), opened
 * over the more page in its layout_container with "deviceId" and "type"; back closes it again.
 */
public class DeviceMoreCameraConfig extends AbstractDeviceMoreView {

    public DeviceMoreCameraConfig(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_camera_config;
    }

    @Override
    protected void onItemClick() {
        Device device = getDevice();
        // Without a Device there is no type to pass, so the tap does nothing.
        if (device == null) {
            return;
        }
        BaseSupportActivity activity = (BaseSupportActivity) getActivity();
        // Reuses an instance the activity already holds, replacing its arguments with this
        // device's values.
        LechangeCameraConfigFragment fragment = activity.findFragment(LechangeCameraConfigFragment.class);
        if (fragment == null) {
            fragment = new LechangeCameraConfigFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", device.deviceId);
        bundle.putString("type", device.type);
        fragment.setArguments(bundle);
        activity.loadRootFragment(R.id.layout_container, fragment, true, true);
    }
}
