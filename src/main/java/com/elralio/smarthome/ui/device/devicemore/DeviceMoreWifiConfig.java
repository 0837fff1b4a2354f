/*
 * Maps the current device's type to the add activity used for that type and starts it in
 * Wi-Fi-config mode. The activity receives the device's type, its id and an isWifiConfig flag. A
 * type missing from the map shows the not-supported toast instead of opening anything.
 * getConfigActivity is pure and static, so the table can be changed without touching the click
 * path.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.ezviz.add.EzvizAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.LegrandGatewayAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.ZTGatewayAddActivity;
import com.elralio.smarthome.ui.device.heating.add.ElsonicWifiAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.K5LockAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.LechangeAddActivity;
import com.elralio.smarthome.ui.device.remotecontrol.add.OrviboCubeAddActivity;
import com.elralio.smarthome.ui.device.sensor.add.AirRadioAddActivity;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;

/**
 * 网络配置: joins the device to a (new) Wi-Fi network through the add flow of its type, started
 * with "isWifiConfig" true, "deviceId" and "type" so the flow skips the scan and configures this
 * device. A type without such a flow gets a notice.
 */
public class DeviceMoreWifiConfig extends AbstractDeviceMoreView {

    public DeviceMoreWifiConfig(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_wifi_config;
    }

    @Override
    protected void onItemClick() {
        Device device = getDevice();
        if (device == null) {
            return;
        }
        // A null result means the type has no configuration flow. This covers an unknown type as
        // well as a null one.
        Class<?> target = getConfigActivity(device.type);
        if (target == null) {
            ToastUtil.show(R.string.device_more_not_supported);
            return;
        }
        // The three extras are set together. The add activity relies on isWifiConfig being true to
        // treat deviceId as an existing device.
        Intent intent = new Intent(getContext(), target);
        intent.putExtra("type", device.type);
        intent.putExtra("deviceId", device.deviceId);
        intent.putExtra("isWifiConfig", true);
        getContext().startActivity(intent);
    }

    // 与添加设备时的配网流程一致
    private static Class<?> getConfigActivity(String type) {
        // Switching on a null String throws NullPointerException, so a null type is turned away
        // here first.
        if (type == null) {
            return null;
        }
        // Several types can share one activity. For example, SW_WZ1, EN_HD and IC_DY all go to
        // ElralioWifiAddActivity, and each activity tells them apart by the "type" extra.
        switch (type) {
            case "GW_ZT":
                return ZTGatewayAddActivity.class;
            case "GW_LG":
                return LegrandGatewayAddActivity.class;
            case "SW_WZ1":
            case "SW_WZ2":
            case "SW_WZ3":
            case "EN_HD":
            case "EN_PS":
            case "IC_BT":
            case "IC_DY":
                return ElralioWifiAddActivity.class;
            case "AC_HC":
            case "AC_FA":
                return ElsonicWifiAddActivity.class;
            case "EN_HW":
                return AirRadioAddActivity.class;
            case "RC_OC":
            case "RC_OR":
                return OrviboCubeAddActivity.class;
            case "LC_AH":
            case "LC_AY":
                return WozailockAddActivity.class;
            case "LC_DH":
                return K5LockAddActivity.class;
            case "CM_DH":
            case "CM_DH7":
                return LechangeAddActivity.class;
            case "CM_HK":
                return EzvizAddActivity.class;
            // Any type not listed here, for example the LC_LS or LC_DT locks, has no flow and
            // leads to the not-supported toast.
            default:
                return null;
        }
    }
}
