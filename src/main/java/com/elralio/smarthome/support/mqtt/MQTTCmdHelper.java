/*
 * Builds the JSON text used as MQTT command bodies with fastjson. Each command method puts the
 * target thingId and an identifier naming the command at the top level, nests any parameters under
 * "args", and returns the serialized string. createCloudWill differs and wraps only a token.
 */
package com.elralio.smarthome.support.mqtt;

import com.alibaba.fastjson.JSONObject;

public class MQTTCmdHelper {

    public static String createCloudWill(String token) {
        JSONObject data = new JSONObject();
        data.put("token", token);
        return data.toString();
    }

    // 入网配网
    public static String createAccessNetwork(String thingId) {
        JSONObject data = new JSONObject();
        data.put("thingId", thingId);
        data.put("identifier", "accessNetwork");
        JSONObject args = new JSONObject();
        args.put("thingId", thingId);
        // The command always sends validTime as the fixed number 60, and the caller cannot change
        // it.
        args.put("validTime", 60);
        data.put("args", args);
        return data.toString();
    }

    //解绑子设备  childThingId 子设备id
    public static String createDeleteChildThing(String thingId, String childThingId) {
        JSONObject data = new JSONObject();
        data.put("thingId", thingId);
        data.put("identifier", "deleteChildThing");
        JSONObject args = new JSONObject();
        args.put("childThingId", childThingId);
        data.put("args", args);
        return data.toString();
    }

    //向设备查询子设备
    public static String createSearchChildThing(String thingId) {
        JSONObject data = new JSONObject();
        data.put("thingId", thingId);
        // This command adds no args object, so the device receives only thingId and identifier.
        data.put("identifier", "requestChildThings");
        return data.toString();
    }
}
