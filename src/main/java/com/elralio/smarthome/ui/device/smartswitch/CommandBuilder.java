package com.elralio.smarthome.ui.device.smartswitch;

/**
 * The power command under the names that the screens from another version of the program use; the
 * command is SmartSwitchCmdHelper's.
 */
public class CommandBuilder {

    /**
     * Switches key epNum (from 1) of the device on (1) or off (0).
     */
    public static String buildSwitchCommand(String deviceId, String type, int epNum, int onOff) {
        return SmartSwitchCmdHelper.createSwitchCmd(deviceId, type, epNum, onOff);
    }

    public static String buildSwitch(String deviceId, String type, int epNum, int onOff) {
        return SmartSwitchCmdHelper.createSwitchCmd(deviceId, type, epNum, onOff);
    }
}
