package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the guard/ endpoints that common.api.ApiClient
 * calls for the family guard: its config, read and replaced whole, and its records in pages. Seeded
 * from cloud/seed-guard.json; the stand-in makes no new records.
 */
public class GuardEndpoints {
    static final String SEED = "cloud/seed-guard.json";
    private static final String[] FIELDS = {"curtain", "doorLock", "doorMagnetic", "peopleSensor", "powerSwitch",
            "pushType", "thingIds"};

    private JSONObject config;
    private final JSONArray records;

    private GuardEndpoints(JSONObject seed) {
        config = seed.getJSONObject("config");
        records = seed.getJSONArray("records");
    }

    public static void register(final StandInCloud cloud) {
        final GuardEndpoints guard = new GuardEndpoints(CloudState.readSeed(SEED));

        // 家庭守护配置: always an object
        cloud.route("/guard/config", request -> {
            cloud.userOf(request);
            synchronized (guard) {
                return guard.config.clone();
            }
        });

        // 保存家庭守护配置: the config sent replaces the stored one, except its createTime; every
        // guarded device must be one of the user's
        cloud.route("/guard/config/save", request -> {
            String uId = cloud.userOf(request);
            JSONArray thingIds = request.body.getJSONArray("thingIds");
            for (int i = 0; thingIds != null && i < thingIds.size(); i++) {
                JSONObject device = cloud.state().devices.get(thingIds.getString(i));
                if (device == null || !cloud.state().devicesOf(uId).contains(device)) {
                    throw new CloudException("30001", "设备不存在");
                }
            }
            JSONObject saved = new JSONObject(true);
            for (String field : FIELDS) {
                saved.put(field, request.body.get(field));
            }
            if (thingIds == null) {
                saved.put("thingIds", new JSONArray());
            }
            synchronized (guard) {
                // the cloud keeps the guard's start: it starts again when the first device of an
                // empty guard is added
                boolean wasEmpty = guard.config.getJSONArray("thingIds").isEmpty();
                boolean starts = wasEmpty && !saved.getJSONArray("thingIds").isEmpty();
                saved.put("createTime", starts ? System.currentTimeMillis() : guard.config.getLongValue("createTime"));
                guard.config = saved;
            }
            return null;
        });

        // 家庭守护记录: pageNum from 1; a page past the end is empty
        cloud.route("/guard/records", request -> {
            cloud.userOf(request);
            int pageNum = Integer.parseInt(request.get("pageNum"));
            int pageSize = Integer.parseInt(request.get("pageSize"));
            int from = Math.min(guard.records.size(), (pageNum - 1) * pageSize);
            int to = Math.min(guard.records.size(), from + pageSize);
            return new JSONArray(new ArrayList<Object>(guard.records.subList(from, to)));
        });
    }
}
