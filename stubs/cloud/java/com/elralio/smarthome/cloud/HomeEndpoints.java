package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the home page settings that AppApiUnit and
 * DeviceApiUnit call: the widgets of the home page and the hot (常用) devices. Seeded from
 * cloud/seed-home.json. The common scenes are served by AutomationEndpoints.
 */
public class HomeEndpoints {
    static final String SEED = "cloud/seed-home.json";

    private JSONArray widgets;
    private final List<String> hotDevices = new ArrayList<>();

    private HomeEndpoints(JSONObject seed) {
        widgets = seed.getJSONArray("widgets");
        hotDevices.addAll(seed.getJSONArray("hotDevices").toJavaList(String.class));
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final HomeEndpoints home = new HomeEndpoints(CloudState.readSeed(SEED));

        // 首页组件配置: in the order saved
        cloud.route("/app/widget", request -> {
            cloud.userOf(request);
            JSONObject data = new JSONObject();
            synchronized (home) {
                data.put("widgets", home.widgets.clone());
            }
            return data;
        });

        // 保存首页组件配置: the widgets sent replace the stored ones, ordered by sortNum
        cloud.route("/app/widget/save", request -> {
            cloud.userOf(request);
            JSONArray widgets = request.body.getJSONArray("widgets");
            if (widgets == null) {
                throw new CloudException("10001", "参数错误");
            }
            widgets.sort((a, b) -> Integer.compare(((JSONObject) a).getIntValue("sortNum"),
                    ((JSONObject) b).getIntValue("sortNum")));
            synchronized (home) {
                home.widgets = widgets;
            }
            return null;
        });

        // 常用设备: the hot devices as the device list shows them, in the order set
        cloud.route("/device/hot", request -> {
            String uId = cloud.userOf(request);
            List<JSONObject> own = state.devicesOf(uId);
            JSONArray things = new JSONArray();
            synchronized (home) {
                for (String thingId : home.hotDevices) {
                    JSONObject device = state.devices.get(thingId);
                    if (device != null && own.contains(device)) {
                        things.add(device);
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("things", things);
            return data;
        });

        // 设置常用设备: the ids sent replace the hot devices; each must be one of the user's
        cloud.route("/device/hot/set", request -> {
            String uId = cloud.userOf(request);
            JSONArray thingIds = request.body.getJSONArray("thingIds");
            List<JSONObject> own = state.devicesOf(uId);
            List<String> ids = new ArrayList<>();
            for (int i = 0; thingIds != null && i < thingIds.size(); i++) {
                JSONObject device = state.devices.get(thingIds.getString(i));
                if (device == null || !own.contains(device)) {
                    throw new CloudException("30001", "设备不存在");
                }
                ids.add(thingIds.getString(i));
            }
            synchronized (home) {
                home.hotDevices.clear();
                home.hotDevices.addAll(ids);
            }
            return null;
        });
    }
}
