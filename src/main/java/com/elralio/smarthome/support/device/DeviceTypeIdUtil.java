/*
 * Infers a device type code from a device id: each key of DeviceInfoMap.deviceDataMap is tested
 * against per-type id rules, and the first key that passes is returned.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

/**
 * 通过deviceId判断设备大类
 */
public class DeviceTypeIdUtil {
    /**
     * 判断出deviceId合法的type
     *
     * @param deviceId deviceId
     * @return 符合条件的设备大类, 不符合则null
     */
    public static String findTypeByDeviceId(String deviceId) {
        for (String type : DeviceInfoMap.deviceDataMap.keySet()) {
            if (isValidDeviceIdForType(type, deviceId)) return type;
        }
        return null;
    }

    /**
     * 判断deviceId对于type是否合法
     *
     * @param type     设备大类
     * @param deviceId deviceId
     * @return true合法 false不合法
     */
    public static boolean isValidDeviceIdForType(String type, String deviceId) {
        // Only LC_AY (ids starting "1") and LC_AH (ids starting "2") have rules, so lookup yields
        // one of them or null; for example "1A9" gives LC_AY if that key exists, and since the
        // prefixes cannot both match, key order never matters.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(deviceId)) return false;
        switch (type) {
            case "LC_AY":
                return validWozailockLC_AY(deviceId);
            case "LC_AH":
                return validWozailockLC_AH(deviceId);
            default:
                return false;
        }
    }

    private static boolean validWozailockLC_AY(String deviceId) {
        return deviceId.startsWith("1");
    }

    private static boolean validWozailockLC_AH(String deviceId) {
        return deviceId.startsWith("2");
    }
}
