package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the switches' part. It adds the devices of
 * cloud/seed-switches.json (one of each switch, socket and dimmer type) and answers the endpoint
 * calls of DeviceApiUnit that their screens make: renaming a key and binding a scene to a key.
 * Their commands are all "set", which CloudBroker merges already.
 */
public class SwitchEndpoints {
    public static final String SEED = "cloud/seed-switches.json";

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        addDevices(state, new CloudState(CloudState.readSeed(SEED).toJSONString()));
        // The scenes a key can be bound to are the automations of AutomationEndpoints' seed.
        final JSONArray scenes = CloudState.readSeed(AutomationEndpoints.SEED).getJSONArray("automations");

        // 修改端点名称: {thingId, epNum, name}
        cloud.route("/device/endpoint/name", request -> {
            synchronized (state) {
                endpointOf(cloud, request).put("alias", request.get("name"));
            }
            return null;
        });

        // 端点绑定场景: {thingId, epNum, bindType: 1, bindId}; no bindId clears the binding, the
        // cloud names the binding after the scene
        cloud.route("/device/endpoint/bind", request -> {
            String bindId = request.get("bindId");
            String bindName = null;
            if (bindId != null) {
                for (int i = 0; i < scenes.size() && bindName == null; i++) {
                    if (bindId.equals(scenes.getJSONObject(i).getString("sceneId"))) {
                        bindName = scenes.getJSONObject(i).getString("name");
                    }
                }
                if (bindName == null) {
                    throw new CloudException("40001", "场景不存在");
                }
            }
            synchronized (state) {
                JSONObject endpoint = endpointOf(cloud, request);
                endpoint.put("bindId", bindId);
                endpoint.put("bindName", bindName);
            }
            return null;
        });
    }

    /** The endpoint epNum of the user's device thingId; refused when either is unknown. */
    private static JSONObject endpointOf(StandInCloud cloud, CloudRequest request) throws CloudException {
        String uId = cloud.userOf(request);
        CloudState state = cloud.state();
        JSONObject device = state.devices.get(request.get("thingId"));
        if (device == null || !state.devicesOf(uId).contains(device)) {
            throw new CloudException("30001", "设备不存在");
        }
        JSONArray endpoints = state.endpoints.get(device.getString("thingId"));
        for (int i = 0; i < endpoints.size(); i++) {
            if (endpoints.getJSONObject(i).getString("epNum").equals(request.get("epNum"))) {
                return endpoints.getJSONObject(i);
            }
        }
        throw new CloudException("30002", "端点不存在");
    }

    private static void addDevices(CloudState state, CloudState seed) {
        for (JSONObject device : seed.devices.values()) {
            String thingId = device.getString("thingId");
            JSONObject area = state.findArea(device.getString("areaCode"));
            if (area != null) {
                device.put("areaName", area.getString("name"));
            }
            state.devices.put(thingId, device);
            state.reported.put(thingId, seed.reported.get(thingId));
            state.endpoints.put(thingId, seed.endpoints.get(thingId));
        }
    }
}
