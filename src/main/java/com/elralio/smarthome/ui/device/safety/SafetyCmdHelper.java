/*
 * Builds the JSON text of a "set" request for one device, with thingId, the identifier "set" and
 * an args object holding the given OperationMode value.
 */
package com.elralio.smarthome.ui.device.safety;

import com.alibaba.fastjson.JSONObject;

/**
 * 控制命令帮助类
 */
public class SafetyCmdHelper {

    //设置操作模式
    public static String createSafetyOperationMode(String deviceId, int mode) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thingId", deviceId);
        jsonObject.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("OperationMode", mode);
        jsonObject.put("args", args);
        return jsonObject.toJSONString();
    }
}
