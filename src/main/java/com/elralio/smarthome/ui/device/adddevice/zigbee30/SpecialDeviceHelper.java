/*
 * Publishes one bind command per switch channel for three recognised switch types, each built from
 * the device id, the parent device id and a channel number.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbee30;

import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchCmdHelper;

public class SpecialDeviceHelper {

    /**
     * The type picks the channel count: SW_ZJ01 binds channel 1, SW_ZJ02 channels 1 then 2,
     * SW_ZJ03 channels 1 to 3. Any other type publishes nothing, and the constant-first equals
     * calls let a null type fall through without throwing.
     */
    public static void doSpecialDeviceOperation(String type, String deviceId, String parentDeviceId) {
        if ("SW_ZJ01".equals(type)) {
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 1));
        } else if ("SW_ZJ02".equals(type)) {
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 1));
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 2));
        } else if ("SW_ZJ03".equals(type)) {
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 1));
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 2));
            PublishHelper.publishRequest(SmartSwitchCmdHelper.createBindSwitchCmd(deviceId, parentDeviceId, 3));
        }
    }
}
