package com.elralio.smarthome.ui.device.remotecontrol;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the infrared remotes (air conditioner, TV) and of the climate
 * devices that share their properties (heating, ventilation, central air conditioning), as JSON
 * text for PublishHelper.publishRequest. A property command is
 * <pre>
 * {"thingId": "...", "identifier": "set", "args": {"TargetTemperature": 26}}
 * </pre>
 * and names the reported property it sets, so the device reports it back under the same name.
 */
public class RemoteControlCmdHelper {

    /**
     * Switches the device on (1) or off (0). An infrared TV toggles on every 1, like its power key.
     */
    public static String createPowerSwitch(String deviceId, int onOff) {
        return createSetValue(deviceId, "PowerSwitch", onOff);
    }

    /**
     * Sets one property, e.g. "TargetTemperature", "WorkMode" (0 auto, 1 cooling, 2 heating,
     * 3 ventilate, 4 dehumidification), "WindSpeed" (0 auto, 1..3), "VerticalSwitch" (sweep 0/1),
     * "ThingLock" (0/1).
     */
    public static String createSetValue(String deviceId, String name, int value) {
        JSONObject args = new JSONObject();
        args.put(name, value);
        return createCmd(deviceId, "set", args);
    }

    /**
     * Switches every unit under a central air-conditioning gateway on (1) or off (0):
     * {"thingId": gateway, "identifier": "setAll", "args": {"PowerSwitch": 1}}.
     */
    public static String createPowerSwitchAll(String deviceId, int onOff) {
        JSONObject args = new JSONObject();
        args.put("PowerSwitch", onOff);
        return createCmd(deviceId, "setAll", args);
    }

    /**
     * Presses one key of an infrared TV remote, named by its action (a key of RCDataMapTv.dataMap,
     * e.g. "volume_up", "channel_down", "ok", "num_5"):
     * {"thingId": tv, "identifier": "tvCommonAction", "args": {"action": "volume_up"}}.
     */
    public static String createTvCommonAction(String deviceId, String action) {
        JSONObject args = new JSONObject();
        args.put("action", action);
        return createCmd(deviceId, "tvCommonAction", args);
    }

    /**
     * Asks the infrared hub parentDeviceId to send one key from code library rid, while the user
     * tries which library the appliance answers to:
     * {"thingId": hub, "identifier": "codeMatch",
     * "args": {"rid": "1021", "productCode": "RC_ORAC", "name": "PowerSwitch", "value": "1"}}.
     */
    public static String createCodeMatch(String parentDeviceId, String rid, String deviceType, String name, String value) {
        JSONObject args = new JSONObject();
        args.put("rid", rid);
        args.put("productCode", deviceType);
        args.put("name", name);
        args.put("value", value);
        return createCmd(parentDeviceId, "codeMatch", args);
    }

    private static String createCmd(String deviceId, String identifier, JSONObject args) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", identifier);
        data.put("args", args);
        return data.toJSONString();
    }
}
