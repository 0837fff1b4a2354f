package com.elralio.smarthome.ui.device.smartswitch;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the switches, sockets and the devices that share their power command
 * (heating, ventilation, air conditioners), as JSON text for PublishHelper.publishRequest:
 * <pre>
 * {"thingId": "...", "identifier": "set", "args": {"PowerSwitch_1": 1}}
 * </pre>
 * The args name the reported property that the command sets, so the device reports it back under
 * the same name.
 */
public class SmartSwitchCmdHelper {

    /**
     * Switches key epNum (from 1) on (1) or off (0). Switches and sockets have a PowerSwitch_N per
     * key; the heating, ventilation and air-conditioning devices (types "AC_...") have one
     * PowerSwitch.
     */
    public static String createSwitchCmd(String deviceId, String type, int epNum, int onOff) {
        JSONObject args = new JSONObject();
        if (type != null && type.startsWith("AC_")) {
            args.put("PowerSwitch", onOff);
        } else {
            args.put("PowerSwitch_" + epNum, onOff);
        }
        return createSetCmd(deviceId, args);
    }

    /**
     * Sets the mode of key epNum of a metal switch: 0 switch mode, 1 scene mode.
     */
    public static String createSwitchBindModeCmd(String deviceId, String type, int epNum, int mode) {
        JSONObject args = new JSONObject();
        args.put("EpMode_" + epNum, mode);
        return createSetCmd(deviceId, args);
    }

    /**
     * Sets the brightness (0 to 100) of the dimmer switch.
     */
    public static String createSwitchBrightnessCmd(String deviceId, int brightness) {
        JSONObject args = new JSONObject();
        args.put("Brightness", brightness);
        return createSetCmd(deviceId, args);
    }

    /**
     * Asks the gateway parentDeviceId to bind key epNum of its newly added switch deviceId:
     * {"thingId": parent, "identifier": "bindSwitch", "args": {"childThingId": id, "epNum": "1"}}.
     */
    public static String createBindSwitchCmd(String deviceId, String parentDeviceId, int epNum) {
        JSONObject data = new JSONObject();
        data.put("thingId", parentDeviceId);
        data.put("identifier", "bindSwitch");
        JSONObject args = new JSONObject();
        args.put("childThingId", deviceId);
        args.put("epNum", String.valueOf(epNum));
        data.put("args", args);
        return data.toJSONString();
    }

    private static String createSetCmd(String deviceId, JSONObject args) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "set");
        data.put("args", args);
        return data.toJSONString();
    }
}
