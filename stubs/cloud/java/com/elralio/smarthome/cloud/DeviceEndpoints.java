package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the device/ endpoints that DeviceApiUnit
 * calls: the device list and a device's properties.
 */
public class DeviceEndpoints {

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();

        // 设备列表: every device of the user
        cloud.route("/device/list", request -> {
            String uId = cloud.userOf(request);
            JSONObject data = new JSONObject();
            data.put("things", new JSONArray(new java.util.ArrayList<Object>(state.devicesOf(uId))));
            return data;
        });

        // 设备属性: the reported properties and endpoints of one device
        cloud.route("/device/properties", request -> {
            String uId = cloud.userOf(request);
            String thingId = request.get("thingId");
            JSONObject thingData = state.thingDataOf(thingId);
            if (thingData == null || !state.devicesOf(uId).contains(state.devices.get(thingId))) {
                throw new CloudException("30001", "设备不存在");
            }
            return thingData;
        });
    }
}
