/*
 * Opens one of two key-management activities, chosen by the current device's type, and passes the
 * device's id and type to it. When no device is set, nothing opens.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysActivity;

/**
 * 钥匙管理: the lock's keys screen, LSLockKeysActivity for LC_LS and DTLockKeysActivity for the
 * other locks of the gateway (LC_DT, LC_KS), with "deviceId" and "type".
 */
public class DeviceMoreLockKeyManage extends AbstractDeviceMoreView {

    public DeviceMoreLockKeyManage(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_lock_key_manage;
    }

    @Override
    protected void onItemClick() {
        Device device = getDevice();
        if (device == null) {
            return;
        }
        Intent intent;
        // Because the constant comes first, a null type does not throw. Every type except LC_LS,
        // including null, goes to the DT screen. For example, LC_KS opens DTLockKeysActivity.
        if ("LC_LS".equals(device.type)) {
            intent = new Intent(getContext(), LSLockKeysActivity.class);
        } else {
            intent = new Intent(getContext(), DTLockKeysActivity.class);
        }
        intent.putExtra("deviceId", device.deviceId);
        // The type is passed on as well, so the DT screen can tell which of the gateway's lock
        // models it is showing.
        intent.putExtra("type", device.type);
        getContext().startActivity(intent);
    }
}
