package com.elralio.smarthome.ui.guard;

import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;

/**
 * Tells which family guard rule a device belongs to. The numbers match the rule rows of the
 * guard screen and the fields of FamilyGuardConfigBean:
 * 1 门锁 (doorLock), 2 门磁 (doorMagnetic), 3 开关 (powerSwitch), 4 窗帘 (curtain),
 * 5 人体感应 (peopleSensor). -1: the device can't be guarded.
 */
public class GuardDeviceFilter {

    /**
     * Locks, switches and curtains go by their DeviceInfoMap category (1, 3, 7); door magnetic
     * and human body sensors are safety devices (category 5) told apart by their type prefix.
     */
    public static int getGuardType(Device device) {
        if (device == null || device.type == null) {
            return -1;
        }
        int category = DeviceInfoMap.getCategoryByType(device.type);
        switch (category) {
            case 1:
                return 1;
            case 3:
                return 3;
            case 7:
                return 4;
            case 5:
                if (device.type.startsWith("DM_")) {
                    return 2;
                } else if (device.type.startsWith("HM_")) {
                    return 5;
                }
                return -1;
            default:
                return -1;
        }
    }
}
