package com.elralio.smarthome.ui.device.airpurifier;

import com.alibaba.fastjson.JSONObject;

/**
 * 空气净化器控制命令
 * <p>
 * Each command sets one property: {"thingId":id,"identifier":"set","args":{"Name":value}}, as a
 * JSON string for PublishHelper. The device reports the property back as {"Name":{"value":value}}.
 */
public class AirPurifierCmdHelper {

    //打开或关闭: 1 on, 0 off
    public static String createPowerSwitch(String deviceId, int value) {
        return createSetValue(deviceId, "PowerSwitch", value);
    }

    //设置属性: WindSpeed, StaticIon, LightControl, Timer
    public static String createSetValue(String deviceId, String name, int value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thingId", deviceId);
        jsonObject.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put(name, value);
        jsonObject.put("args", args);
        return jsonObject.toJSONString();
    }
}
