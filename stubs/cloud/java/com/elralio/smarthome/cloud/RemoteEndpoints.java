package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the remote controls, music players and wall
 * pad. It adds their devices from cloud/seed-remote.json, answers RemoteControlApiUnit (brands,
 * the code libraries of a brand, a new remote made from a matched library) and device/bind of such
 * a remote, and takes their commands other than "set": an infrared TV key (tvCommonAction) and a
 * key tried while matching a library (codeMatch) are sent on to the appliance, which reports
 * nothing; a pad's unlock answers LockOpenNotification like a lock.
 */
public class RemoteEndpoints {
    static final String SEED = "cloud/seed-remote.json";

    private static final Map<StandInCloud, RemoteEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** The TV keys sent, as thingId + "/" + action. */
    public final List<String> tvKeys = Collections.synchronizedList(new ArrayList<>());
    /** The keys tried while matching, as the hub got them: its thingId and the command's args. */
    public final List<JSONObject> codeMatches = Collections.synchronizedList(new ArrayList<>());
    private int nextRemote = 1;

    /** The area's state of a running cloud, for tests. */
    public static RemoteEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final RemoteEndpoints remote = new RemoteEndpoints();
        OF_CLOUD.put(cloud, remote);
        final JSONObject seed = CloudState.readSeed(SEED);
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

        // 遥控器品牌列表: ?type=RC_ORAC
        cloud.route("/remote-control/brands", request -> {
            cloud.userOf(request);
            JSONArray brands = seed.getJSONObject("brands").getJSONArray(request.get("type"));
            JSONObject data = new JSONObject();
            data.put("brands", brands == null ? new JSONArray() : brands);
            return data;
        });

        // 品牌的码库列表: ?brandId=1&type=RC_ORAC; brandId -1: the libraries of every brand
        cloud.route("/remote-control/rids", request -> {
            cloud.userOf(request);
            JSONObject ofType = seed.getJSONObject("rids").getJSONObject(request.get("type"));
            JSONArray rids = new JSONArray();
            if (ofType != null) {
                for (String brandId : ofType.keySet()) {
                    if ("-1".equals(request.get("brandId")) || brandId.equals(request.get("brandId"))) {
                        rids.addAll(ofType.getJSONArray(brandId));
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("rids", rids);
            return data;
        });

        // 匹配好的码库生成遥控器: {brandId, type, parentThingId, rid}; the new remote waits for device/bind
        cloud.route("/remote-control/device-id", request -> {
            String uId = cloud.userOf(request);
            JSONObject parent = state.devices.get(request.get("parentThingId"));
            if (parent == null || !state.devicesOf(uId).contains(parent)) {
                throw new CloudException("30001", "设备不存在");
            }
            JSONObject device = new JSONObject(true);
            synchronized (state) {
                device.put("thingId", String.format("%s%04d", request.get("type").replace("_", ""), remote.nextRemote++));
            }
            device.put("productCode", request.get("type"));
            device.put("status", 1);
            device.put("relationFlag", "1");
            device.put("gwID", parent.getString("thingId"));
            device.put("parentThing", parent.getString("thingId"));
            device.put("rid", request.get("rid"));
            device.put("reported", new JSONObject());
            synchronized (state) {
                state.unbound.put(device.getString("thingId"), device);
            }
            JSONObject data = new JSONObject();
            data.put("deviceId", device.getString("thingId"));
            return data;
        });

        // 绑定设备: {thingId, productCode, verifyCode, parentThingId, extData}; one the cloud made
        cloud.route("/device/bind", request -> {
            cloud.userOf(request);
            String thingId = request.get("thingId");
            synchronized (state) {
                JSONObject device = state.unbound.get(thingId);
                if (device == null || !device.getString("productCode").equals(request.get("productCode"))) {
                    throw new CloudException("30001", "设备不存在");
                }
                state.unbound.remove(thingId);
                JSONObject reported = (JSONObject) device.remove("reported");
                state.devices.put(thingId, device);
                state.reported.put(thingId, reported);
                state.endpoints.put(thingId, new JSONArray());
            }
            return null;
        });

        cloud.broker().onCommand("tvCommonAction", (userId, device, request) ->
                remote.tvKeys.add(device.getString("thingId") + "/" + request.getJSONObject("args").getString("action")));
        cloud.broker().onCommand("codeMatch", (userId, device, request) -> {
            JSONObject tried = request.getJSONObject("args");
            tried.put("thingId", device.getString("thingId"));
            remote.codeMatches.add(tried);
        });

        // 平板开门: {"password": "..."}; a device other than a pad goes to the handler registered before
        final CloudBroker.Command other = cloud.broker().command("unlock");
        final JSONObject padPasswords = seed.getJSONObject("padPasswords");
        cloud.broker().onCommand("unlock", (userId, device, request) -> {
            String thingId = device.getString("thingId");
            if (!padPasswords.containsKey(thingId)) {
                if (other != null) {
                    other.handle(userId, device, request);
                }
                return;
            }
            boolean right = padPasswords.getString(thingId).equals(request.getJSONObject("args").getString("password"));
            JSONObject args = new JSONObject(true);
            args.put("keyType", 5);
            args.put("keyId", "01");
            args.put("state", right ? 1 : 0);
            JSONObject message = new JSONObject(true);
            message.put("thingId", thingId);
            message.put("method", "event");
            message.put("productCode", device.getString("productCode"));
            message.put("identifier", "LockOpenNotification");
            message.put("args", args);
            message.put("timeStamp", System.currentTimeMillis());
            cloud.broker().publish("biz/user/calvarex/" + userId + "/data", message.toJSONString());
        });
    }
}
