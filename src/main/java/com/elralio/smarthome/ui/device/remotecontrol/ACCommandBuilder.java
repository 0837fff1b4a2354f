package com.elralio.smarthome.ui.device.remotecontrol;

/**
 * The air-conditioner property command under the name that the screens from another version of
 * the program use; the command is RemoteControlCmdHelper's.
 */
public class ACCommandBuilder {

    /**
     * Sets one property of the device, e.g. "TargetTemperature", "WorkMode", "WindSpeed".
     */
    public static String buildProperty(String deviceId, String name, int value) {
        return RemoteControlCmdHelper.createSetValue(deviceId, name, value);
    }
}
