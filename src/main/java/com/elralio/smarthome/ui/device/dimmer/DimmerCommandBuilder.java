package com.elralio.smarthome.ui.device.dimmer;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the colour LED as JSON text for PublishHelper.publishRequest:
 * <pre>
 * {"thingId": "...", "identifier": "set", "args": {"Brightness": 80, "ModeType": 2}}
 * </pre>
 * The args carry the properties that DimmerData reads back: ModeType, Brightness, rgbColor.
 */
public class DimmerCommandBuilder {

    /**
     * Sets the colour (six hex digits RRGGBB) in the given mode.
     */
    public static String buildColor(String deviceId, String hexColor, int mode) {
        JSONObject args = new JSONObject();
        args.put("rgbColor", hexColor);
        args.put("ModeType", mode);
        return buildSet(deviceId, args);
    }

    /**
     * Sets the brightness (0 to 100, 0 switches the light off) in the given mode.
     */
    public static String buildBrightness(String deviceId, int brightness, int mode) {
        JSONObject args = new JSONObject();
        args.put("Brightness", brightness);
        args.put("ModeType", mode);
        return buildSet(deviceId, args);
    }

    /**
     * Sets the light mode, 0 to 2.
     */
    public static String buildMode(String deviceId, int mode) {
        JSONObject args = new JSONObject();
        args.put("ModeType", mode);
        return buildSet(deviceId, args);
    }

    private static String buildSet(String deviceId, JSONObject args) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "set");
        data.put("args", args);
        return data.toJSONString();
    }
}
