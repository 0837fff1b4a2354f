package com.elralio.smarthome.ui.device.safety;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the commands of the sound and light alarm, as JSON strings for PublishHelper.
 */
public class AlarmCommandBuilder {

    /**
     * Sets the alarm state, the same property the device reports: 0 stops the alarm, 1 starts the
     * common alarm, 2 the fire alarm. Builds
     * {"thingId":id,"identifier":"set","args":{"SensorState":state}}.
     */
    public static String buildAlarmCommand(String deviceId, int state) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thingId", deviceId);
        jsonObject.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("SensorState", state);
        jsonObject.put("args", args);
        return jsonObject.toJSONString();
    }
}
