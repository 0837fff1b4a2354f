package com.elralio.smarthome.ui.device.devicemore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.support.device.Device;

/**
 * The MQTT commands of the device more entries, as JSON text for PublishHelper.publishRequest,
 * and the reading of the properties they set.
 */
public class DeviceMoreCmdHelper {

    /**
     * 设置一个属性: {"thingId": id, "identifier": "set", "args": {"Name": value}}; the device
     * reports the new value back as {"Name": {"value": value}}.
     */
    public static String createSetValue(String deviceId, String name, int value) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put(name, value);
        data.put("args", args);
        return data.toJSONString();
    }

    /**
     * 网关修改密码: {"thingId": id, "identifier": "modifyPassword", "args": {"password": "..."}};
     * the gateway answers with the event ModifyPasswordNotification {"status": 0} (0: changed).
     */
    public static String createModifyPassword(String deviceId, String password) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "modifyPassword");
        JSONObject args = new JSONObject();
        args.put("password", password);
        data.put("args", args);
        return data.toJSONString();
    }

    /**
     * The reported value of one integer property ({"Name": {"value": v}}), or null when the device
     * has not reported it.
     */
    public static Integer getReportedInt(Device device, String name) {
        if (device == null) {
            return null;
        }
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported == null) {
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(reported);
        if (jsonObject == null) {
            return null;
        }
        JSONObject property = jsonObject.getJSONObject(name);
        if (property == null) {
            return null;
        }
        return property.getInteger("value");
    }
}
