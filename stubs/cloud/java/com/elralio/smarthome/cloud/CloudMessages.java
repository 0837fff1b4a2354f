package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the messages it publishes on
 * biz/user/calvarex/{userId}/data, in the form the app's DataMessageParser reads.
 */
public class CloudMessages {

    /** The reported properties of a device that changed: method "report", args the changes. */
    public static String propertiesChanged(JSONObject device, JSONObject changed) {
        JSONObject message = new JSONObject(true);
        message.put("thingId", device.getString("thingId"));
        message.put("method", "report");
        message.put("productCode", device.getString("productCode"));
        if (device.getString("parentThing") != null) {
            message.put("parentThing", device.getString("parentThing"));
        }
        message.put("args", changed);
        message.put("timeStamp", System.currentTimeMillis());
        return message.toJSONString();
    }
}
