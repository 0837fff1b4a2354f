package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the safety devices and sensors. Their screens
 * call no endpoint of their own (device/properties, record/alarm and the "set" command serve
 * them), so this only adds their devices, and the alarm records of the Orvibo motion sensor and
 * emergency button, from cloud/seed-safety.json to the cloud's state.
 */
public class SafetyEndpoints {
    static final String SEED = "cloud/seed-safety.json";

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        JSONObject seed = CloudState.readSeed(SEED);
        // The devices are read the way seed.json's are, with the account's areas for areaName.
        JSONObject devices = new JSONObject();
        devices.put("user", state.user);
        devices.put("areas", state.areas);
        devices.put("devices", seed.getJSONArray("devices"));
        CloudState parsed = new CloudState(devices.toJSONString());
        synchronized (state) {
            state.devices.putAll(parsed.devices);
            state.reported.putAll(parsed.reported);
            state.endpoints.putAll(parsed.endpoints);
            JSONArray records = seed.getJSONArray("alarmRecords");
            for (int i = 0; i < records.size(); i++) {
                state.alarmRecords.add(records.getJSONObject(i));
            }
        }
    }
}
