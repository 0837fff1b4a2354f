/*
 * A device-more menu entry: its label comes from getNameResId, and a tap starts the gateway add
 * activity from this view's context with the inherited deviceId and the AP flag. Nothing comes
 * back to this view.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.gateway.add.ZTGatewayAddActivity;

/**
 * AP配网: configures the gateway through its own access point (ZTGatewayAddActivity with
 * "isAPConfig" true and the gateway's "deviceId").
 */
public class DeviceMoreAPConfig extends AbstractDeviceMoreView {

    public DeviceMoreAPConfig(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_ap_config;
    }

    @Override
    protected void onItemClick() {
        Intent intent = new Intent(getContext(), ZTGatewayAddActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("isAPConfig", true);
        getContext().startActivity(intent);
    }
}
