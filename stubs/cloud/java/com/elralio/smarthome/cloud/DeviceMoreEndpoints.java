package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the device more page and area management.
 * It adds the devices of cloud/seed-more.json, answers a device's rename (device/modify), area
 * (device/area) and unbinding (device/unbind), and the areas of the account (area/list as a tree
 * of three levels at most, area/add, area/modify, area/delete: with its children, their devices
 * become area-less), kept in CloudState.areas (flat: code, name, level 1 to 3, parentCode, and the
 * account that added it, "uId"; the seed's are the seeded account's).
 * The gateways' "modifyPassword" command sets the password and answers the event
 * ModifyPasswordNotification {"status": 0}; an offline gateway (status 0) answers nothing.
 * The SMS push entry uses MineEndpoints' push/type, the record entries RecordEndpoints' records.
 */
public class DeviceMoreEndpoints {
    static final String SEED = "cloud/seed-more.json";

    private static final Map<StandInCloud, DeviceMoreEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** thingId to the gateway's password, as modifyPassword last set it. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    private int nextArea = 1;

    /** The area's state of a running cloud, for tests. */
    public static DeviceMoreEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final DeviceMoreEndpoints more = new DeviceMoreEndpoints();
        OF_CLOUD.put(cloud, more);
        JSONObject seed = CloudState.readSeed(SEED);
        JSONObject devices = new JSONObject();
        devices.put("user", state.user);
        devices.put("areas", state.areas);
        devices.put("devices", seed.getJSONArray("devices"));
        CloudState parsed = new CloudState(devices.toJSONString());
        synchronized (state) {
            state.devices.putAll(parsed.devices);
            state.reported.putAll(parsed.reported);
            state.endpoints.putAll(parsed.endpoints);
        }
        for (Map.Entry<String, Object> entry : seed.getJSONObject("passwords").entrySet()) {
            more.passwords.put(entry.getKey(), (String) entry.getValue());
        }

        // 修改设备名称: {thingId, name}
        cloud.route("/device/modify", request -> {
            synchronized (state) {
                deviceOf(cloud, request).put("alias", request.get("name"));
            }
            return null;
        });

        // 设置设备区域: {thingId, areaCode}
        cloud.route("/device/area", request -> {
            synchronized (state) {
                JSONObject device = deviceOf(cloud, request);
                JSONObject area = state.findArea(request.get("areaCode"));
                if (area == null) {
                    throw new CloudException("50001", "区域不存在");
                }
                device.put("areaCode", area.getString("code"));
                device.put("areaName", area.getString("name"));
            }
            return null;
        });

        // 解绑设备: {thingId}; the device list no longer lists it
        cloud.route("/device/unbind", request -> {
            synchronized (state) {
                String thingId = deviceOf(cloud, request).getString("thingId");
                state.devices.remove(thingId);
                state.reported.remove(thingId);
                state.endpoints.remove(thingId);
            }
            return null;
        });

        // 区域列表: the account's, {areas: [{code, name, parentCode, level, child: [...]}]}
        cloud.route("/area/list", request -> {
            String uId = cloud.userOf(request);
            JSONObject data = new JSONObject();
            synchronized (state) {
                data.put("areas", tree(state, uId, null));
            }
            return data;
        });

        // 添加区域: {name, parentCode (none: top level)}; not below the third level
        cloud.route("/area/add", request -> {
            String uId = cloud.userOf(request);
            String name = request.get("name");
            if (name == null || name.trim().isEmpty()) {
                throw new CloudException("50002", "区域名称不能为空");
            }
            synchronized (state) {
                String parentCode = request.get("parentCode");
                int level = 1;
                if (parentCode != null) {
                    JSONObject parent = state.findArea(parentCode);
                    if (parent == null) {
                        throw new CloudException("50001", "区域不存在");
                    }
                    level = levelOf(parent) + 1;
                    if (level > 3) {
                        throw new CloudException("50003", "区域最多三级");
                    }
                }
                JSONObject area = new JSONObject(true);
                area.put("code", "N" + (more.nextArea++));
                area.put("name", name);
                area.put("parentCode", parentCode);
                area.put("level", level);
                area.put("uId", uId);
                state.areas.add(area);
            }
            return null;
        });

        // 修改区域名称: {code, name}; its devices carry the new name
        cloud.route("/area/modify", request -> {
            cloud.userOf(request);
            synchronized (state) {
                JSONObject area = areaOf(state, request);
                area.put("name", request.get("name"));
                for (JSONObject device : state.devices.values()) {
                    if (area.getString("code").equals(device.getString("areaCode"))) {
                        device.put("areaName", request.get("name"));
                    }
                }
            }
            return null;
        });

        // 删除区域: {code}, with its children; their devices become area-less
        cloud.route("/area/delete", request -> {
            cloud.userOf(request);
            synchronized (state) {
                List<String> codes = new ArrayList<>();
                codes.add(areaOf(state, request).getString("code"));
                for (int i = 0; i < codes.size(); i++) {
                    for (JSONObject area : state.areas) {
                        if (codes.get(i).equals(area.getString("parentCode"))) {
                            codes.add(area.getString("code"));
                        }
                    }
                }
                state.areas.removeIf(area -> codes.contains(area.getString("code")));
                for (JSONObject device : state.devices.values()) {
                    if (codes.contains(device.getString("areaCode"))) {
                        device.remove("areaCode");
                        device.remove("areaName");
                    }
                }
            }
            return null;
        });

        // 网关修改密码: {"password": "..."}; an offline gateway answers nothing
        cloud.broker().onCommand("modifyPassword", (userId, device, request) -> {
            if (device.getIntValue("status") == 0) {
                return;
            }
            JSONObject args = request.getJSONObject("args");
            String password = args == null ? null : args.getString("password");
            int status = password == null || password.isEmpty() ? 1 : 0;
            if (status == 0) {
                more.passwords.put(device.getString("thingId"), password);
            }
            JSONObject message = new JSONObject(true);
            message.put("thingId", device.getString("thingId"));
            message.put("method", "event");
            message.put("productCode", device.getString("productCode"));
            message.put("identifier", "ModifyPasswordNotification");
            message.put("args", Collections.singletonMap("status", status));
            message.put("timeStamp", System.currentTimeMillis());
            cloud.broker().publish("biz/user/calvarex/" + userId + "/data", message.toJSONString());
        });
    }

    /** The user's device thingId; refused when unknown. */
    private static JSONObject deviceOf(StandInCloud cloud, CloudRequest request) throws CloudException {
        String uId = cloud.userOf(request);
        JSONObject device = cloud.state().devices.get(request.get("thingId"));
        if (device == null || !cloud.state().devicesOf(uId).contains(device)) {
            throw new CloudException("30001", "设备不存在");
        }
        return device;
    }

    private static JSONObject areaOf(CloudState state, CloudRequest request) throws CloudException {
        JSONObject area = state.findArea(request.get("code"));
        if (area == null) {
            throw new CloudException("50001", "区域不存在");
        }
        return area;
    }

    private static int levelOf(JSONObject area) {
        return area.getInteger("level") == null ? 1 : area.getIntValue("level");
    }

    /** The account's areas under parentCode (null: the top level), each with its children. */
    private static JSONArray tree(CloudState state, String uId, String parentCode) {
        JSONArray list = new JSONArray();
        for (JSONObject area : state.areas) {
            if (state.belongsTo(area, uId) && (parentCode == null ? area.getString("parentCode") == null
                    : parentCode.equals(area.getString("parentCode")))) {
                JSONObject item = new JSONObject(true);
                item.put("code", area.getString("code"));
                item.put("name", area.getString("name"));
                item.put("parentCode", parentCode);
                item.put("level", levelOf(area));
                item.put("child", tree(state, uId, area.getString("code")));
                list.add(item);
            }
        }
        return list;
    }
}
