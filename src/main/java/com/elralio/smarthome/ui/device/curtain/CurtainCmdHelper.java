package com.elralio.smarthome.ui.device.curtain;

import com.alibaba.fastjson.JSONObject;

/**
 * 窗帘控制命令
 * <p>
 * Each command sets one property: {"thingId":id,"identifier":"set","args":{"Name":value}}, as a
 * JSON string for PublishHelper. OperationMode is 1 open, 0 close, 2 pause; Position is 0..100.
 * The second way of a two-way curtain switch uses the names with "_2".
 */
public class CurtainCmdHelper {

    //打开、关闭、暂停
    public static String createCurtainOperationMode(String deviceId, int mode) {
        return createSetValue(deviceId, "OperationMode", mode);
    }

    //双路窗帘：wayIndex 0 第一路，1 第二路
    public static String createCurtainOperationMode(String deviceId, int wayIndex, int mode) {
        return createSetValue(deviceId, wayIndex == 0 ? "OperationMode" : "OperationMode_" + (wayIndex + 1), mode);
    }

    //设置位置 0-100
    public static String createCurtainProgress(String deviceId, int progress) {
        return createSetValue(deviceId, "Position", progress);
    }

    private static String createSetValue(String deviceId, String name, int value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thingId", deviceId);
        jsonObject.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put(name, value);
        jsonObject.put("args", args);
        return jsonObject.toJSONString();
    }
}
