package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the door locks. It adds their devices from
 * cloud/seed-locks.json, answers LockApiUnit (a lock's keys: list, save, add, remove; key avatars;
 * the camera lock's SIP account and one-time unlock seed) and the LS lock's records
 * (record/alarm/partner, kept apart from the cloud's alarm records; record/alarm/delete deletes
 * them too), and takes the locks' commands other than "set": "unlock" opens a lock
 * whose password (and, for the camera lock, seed) is right and answers LockOpenNotification
 * (keyType 5, state 1 opened, 0 refused); "cameraPowerSwitch" answers CameraStatusNotification and,
 * once a configured camera is on, CameraRegisterNotification. An offline lock (status 0) answers
 * nothing.
 */
public class LockEndpoints {
    static final String SEED = "cloud/seed-locks.json";
    static final Set<String> LOCK_TYPES = new HashSet<>(Arrays.asList("LC_DT", "LC_LS", "LC_MM", "LC_KS", "LC_AY", "LC_AH"));

    private static final Map<StandInCloud, LockEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** thingId to the lock's keys (LockKeyBean's fields). */
    public final Map<String, List<JSONObject>> keys = new ConcurrentHashMap<>();
    /** thingId to the password of a remote unlock; a lock without one opens by the account's right. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** thingId to the SIP account of its camera; a camera lock missing here is not on WiFi yet. */
    public final Map<String, JSONObject> cameras = new ConcurrentHashMap<>();
    /** thingId to the seed last handed out, good for one unlock. */
    public final Map<String, String> seeds = new ConcurrentHashMap<>();
    /** thingId to its camera's power (1 on, 0 off) as last switched. */
    public final Map<String, Integer> cameraPower = new ConcurrentHashMap<>();
    /**
     * The records of the partner locks (LC_LS), kept by the partner's platform apart from the
     * cloud's own alarm records (DeviceRecordBean's fields, timeStamp in seconds).
     */
    public final List<JSONObject> partnerRecords = Collections.synchronizedList(new ArrayList<>());
    /** The unlock commands received, as sent. */
    public final List<JSONObject> unlocks = Collections.synchronizedList(new ArrayList<>());
    private int nextId = 1;

    /** The area's state of a running cloud, for tests. */
    public static LockEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final LockEndpoints locks = new LockEndpoints();
        OF_CLOUD.put(cloud, locks);
        JSONObject seed = CloudState.readSeed(SEED);
        JSONObject devices = new JSONObject();
        devices.put("user", state.user);
        devices.put("areas", state.areas);
        devices.put("devices", seed.getJSONArray("devices"));
        CloudState parsed = new CloudState(devices.toJSONString());
        JSONObject seedKeys = seed.getJSONObject("keys");
        synchronized (state) {
            state.devices.putAll(parsed.devices);
            state.reported.putAll(parsed.reported);
            state.endpoints.putAll(parsed.endpoints);
        }
        JSONArray records = seed.getJSONArray("partnerRecords");
        for (int i = 0; i < records.size(); i++) {
            locks.partnerRecords.add(records.getJSONObject(i));
        }
        for (String thingId : seedKeys.keySet()) {
            List<JSONObject> list = Collections.synchronizedList(new ArrayList<>());
            JSONArray array = seedKeys.getJSONArray(thingId);
            for (int i = 0; i < array.size(); i++) {
                JSONObject key = array.getJSONObject(i);
                key.put("thingId", thingId);
                list.add(key);
            }
            locks.keys.put(thingId, list);
        }
        for (Map.Entry<String, Object> entry : seed.getJSONObject("passwords").entrySet()) {
            locks.passwords.put(entry.getKey(), (String) entry.getValue());
        }
        JSONObject seedCameras = seed.getJSONObject("cameras");
        for (String thingId : seedCameras.keySet()) {
            locks.cameras.put(thingId, seedCameras.getJSONObject(thingId));
        }

        // 门锁钥匙列表
        cloud.route("/lock/keys", request -> {
            JSONObject data = new JSONObject();
            data.put("keys", new JSONArray(new ArrayList<Object>(locks.keysOf(cloud, request))));
            return data;
        });

        // 修改钥匙的名称或头像: the key of that user, type and id
        cloud.route("/lock/keys/save", request -> {
            synchronized (locks) {
                for (JSONObject key : locks.keysOf(cloud, request)) {
                    if (same(key, request, "userId") && same(key, request, "keyType") && same(key, request, "keyId")) {
                        if (request.get("name") != null) {
                            key.put("name", request.get("name"));
                        }
                        if (request.get("avatar") != null) {
                            key.put("avatar", request.get("avatar"));
                        }
                        return null;
                    }
                }
            }
            throw new CloudException("40002", "钥匙不存在");
        });

        // 添加授权用户: a new user with one key; the cloud gives the ids the app leaves out
        cloud.route("/lock/keys/add", request -> {
            List<JSONObject> list = locks.keysOf(cloud, request);
            synchronized (locks) {
                JSONObject key = new JSONObject(true);
                key.put("userId", "u" + locks.nextId);
                key.put("keyId", request.get("keyId") != null ? request.get("keyId") : String.format("%02d", 90 + locks.nextId));
                locks.nextId++;
                key.put("thingId", request.get("thingId"));
                for (String name : new String[]{"keyType", "keyRole", "startTime", "endTime"}) {
                    key.put(name, Long.parseLong(request.get(name)));
                }
                key.put("name", request.get("name"));
                key.put("avatar", request.get("avatar"));
                list.add(key);
            }
            return null;
        });

        // 删除授权用户: every key of the user
        cloud.route("/lock/keys/remove", request -> {
            List<JSONObject> list = locks.keysOf(cloud, request);
            synchronized (locks) {
                List<JSONObject> gone = new ArrayList<>();
                for (JSONObject key : list) {
                    if (request.get("userId") != null && same(key, request, "userId")) {
                        gone.add(key);
                    }
                }
                if (gone.isEmpty()) {
                    throw new CloudException("40003", "用户不存在");
                }
                list.removeAll(gone);
            }
            return null;
        });

        // 上传钥匙头像: multipart part "file", served afterwards at the URL answered
        cloud.route("/lock/avatar", request -> {
            cloud.userOf(request);
            byte[] image = MineEndpoints.filePart(request, "file");
            if (image == null || image.length == 0) {
                throw new CloudException("10001", "未收到图片");
            }
            String path;
            synchronized (locks) {
                path = "/lock/avatar/" + (locks.nextId++) + ".jpg";
            }
            cloud.file(path, "image/jpeg", image);
            JSONObject data = new JSONObject();
            data.put("url", "http://" + request.header("Host") + path);
            return data;
        });

        // 摄像头锁的SIP信息: empty while the camera is not on WiFi
        cloud.route("/lock/camera/sip", request -> {
            JSONObject device = locks.lockOf(cloud, request);
            if (!"LC_KS".equals(device.getString("productCode"))) {
                throw new CloudException("40004", "该门锁没有摄像头");
            }
            JSONObject camera = locks.cameras.get(device.getString("thingId"));
            return camera == null ? new JSONObject() : camera.clone();
        });

        // 摄像头锁的开锁seed: good for the next unlock of that lock only
        cloud.route("/lock/camera/seed", request -> {
            JSONObject device = locks.lockOf(cloud, request);
            JSONObject camera = locks.cameras.get(device.getString("thingId"));
            if (camera == null || !camera.getString("cameraId").equals(request.get("cameraId"))) {
                throw new CloudException("40005", "摄像机不存在");
            }
            String seedValue = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            locks.seeds.put(device.getString("thingId"), seedValue);
            JSONObject data = new JSONObject();
            data.put("seed", seedValue);
            return data;
        });

        // 合作方门锁的记录 (the LS lock): the lock's records, newest first, paged like record/alarm
        cloud.route("/record/alarm/partner", request -> {
            String thingId = locks.lockOf(cloud, request).getString("thingId");
            List<JSONObject> matching = new ArrayList<>();
            synchronized (locks.partnerRecords) {
                for (JSONObject record : locks.partnerRecords) {
                    if (thingId.equals(record.getString("thingId")) && same(record, request, "eventId")) {
                        matching.add(record);
                    }
                }
            }
            matching.sort((a, b) -> Long.compare(b.getLongValue("timeStamp"), a.getLongValue("timeStamp")));
            int pageSize = request.get("pageSize") == null ? 20 : Integer.parseInt(request.get("pageSize"));
            int pageNum = request.get("pageNum") == null ? 1 : Integer.parseInt(request.get("pageNum"));
            int from = Math.min(matching.size(), Math.max(0, (pageNum - 1) * pageSize));
            JSONObject data = new JSONObject(true);
            data.put("pageNum", pageNum - 1);
            data.put("pageSize", pageSize);
            data.put("total", matching.size());
            data.put("records", new JSONArray(new ArrayList<Object>(matching.subList(from, Math.min(matching.size(), from + pageSize)))));
            return data;
        });

        // 删除一条报警记录: a partner lock's record here, any other by the handler registered before
        final Endpoint otherDelete = cloud.endpoint("/record/alarm/delete");
        cloud.route("/record/alarm/delete", request -> {
            synchronized (locks.partnerRecords) {
                for (JSONObject record : locks.partnerRecords) {
                    if (record.getString("alarmId").equals(request.get("alarmId"))) {
                        cloud.userOf(request);
                        locks.partnerRecords.remove(record);
                        return null;
                    }
                }
            }
            if (otherDelete == null) {
                throw new CloudException("40001", "记录不存在");
            }
            return otherDelete.handle(request);
        });

        // 远程开锁: {"password": ..., "seed": ...}; a device other than these locks goes to the
        // handler registered before
        final CloudBroker.Command other = cloud.broker().command("unlock");
        cloud.broker().onCommand("unlock", (userId, device, request) -> {
            String thingId = device.getString("thingId");
            if (!LOCK_TYPES.contains(device.getString("productCode"))) {
                if (other != null) {
                    other.handle(userId, device, request);
                }
                return;
            }
            locks.unlocks.add(request);
            if (device.getIntValue("status") == 0) {
                return;
            }
            JSONObject args = request.getJSONObject("args") == null ? new JSONObject() : request.getJSONObject("args");
            String password = args.getString("password");
            boolean opened = password == null || password.equals(locks.passwords.get(thingId));
            if ("LC_KS".equals(device.getString("productCode"))) {
                String seedValue = locks.seeds.remove(thingId);
                opened = opened && password != null && seedValue != null && seedValue.equals(args.getString("seed"));
            }
            JSONObject result = new JSONObject(true);
            result.put("keyType", 5);
            result.put("keyId", userId);
            result.put("state", opened ? 1 : 0);
            publishEvent(cloud, userId, device, "LockOpenNotification", result);
        });

        // 摄像头开关: {"open": 1 or 0}; a camera not on WiFi fails to switch on
        cloud.broker().onCommand("cameraPowerSwitch", (userId, device, request) -> {
            String thingId = device.getString("thingId");
            if (device.getIntValue("status") == 0) {
                return;
            }
            int open = request.getJSONObject("args").getIntValue("open") == 1 && locks.cameras.containsKey(thingId) ? 1 : 0;
            locks.cameraPower.put(thingId, open);
            JSONObject result = new JSONObject(true);
            result.put("open", open);
            publishEvent(cloud, userId, device, "CameraStatusNotification", result);
            if (open == 1) {
                publishEvent(cloud, userId, device, "CameraRegisterNotification", new JSONObject());
            }
        });
    }

    /** The lock thingId of the request's user; refused when it is not one. */
    private JSONObject lockOf(StandInCloud cloud, CloudRequest request) throws CloudException {
        String uId = cloud.userOf(request);
        JSONObject device = cloud.state().devices.get(request.get("thingId"));
        if (device == null || !cloud.state().devicesOf(uId).contains(device)
                || !LOCK_TYPES.contains(device.getString("productCode"))) {
            throw new CloudException("30001", "设备不存在");
        }
        return device;
    }

    /** The keys of the request's lock, a new empty list for a lock without any. */
    private List<JSONObject> keysOf(StandInCloud cloud, CloudRequest request) throws CloudException {
        String thingId = lockOf(cloud, request).getString("thingId");
        return keys.computeIfAbsent(thingId, id -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** True when the record's value equals the request's, or the request has none (both as text). */
    private static boolean same(JSONObject record, CloudRequest request, String name) {
        String wanted = request.get(name);
        return wanted == null || wanted.equals(record.getString(name));
    }

    private static void publishEvent(StandInCloud cloud, String userId, JSONObject device, String identifier, JSONObject args) {
        JSONObject message = new JSONObject(true);
        message.put("thingId", device.getString("thingId"));
        message.put("method", "event");
        message.put("productCode", device.getString("productCode"));
        message.put("identifier", identifier);
        message.put("args", args);
        message.put("timeStamp", System.currentTimeMillis());
        cloud.broker().publish("biz/user/calvarex/" + userId + "/data", message.toJSONString());
    }
}
