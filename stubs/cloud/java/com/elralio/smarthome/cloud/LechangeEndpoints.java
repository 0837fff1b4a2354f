package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud, nor of the Lechange open platform): the cameras.
 * It adds the camera devices from cloud/seed-cameras.json, serves the Lechange open API that
 * Business and LechangeApiUnit call (POST /openapi/&lt;method&gt; with {"params", "id", "system":
 * {ver, appId, time, nonce, sign}}, sign the lowercase MD5 of "time:T,nonce:N,appSecret:S"; answer
 * {"id", "result": {"code": "0" or an error, "msg"}, "data"}). The open platform keeps its own
 * users (phones bound to the app, each with user tokens) and the devices bound to them with their
 * channels; a call for a device of another phone is refused (DV1002), one that reaches an offline
 * camera too (DV1007).
 * Adding a camera or K5 lock (its devices to add come from AddCamEndpoints) and re-configuring its
 * Wi-Fi: userBind, checkDeviceBindOrNot, deviceOnline, bindDevice, wifiAround, controlDeviceWifi.
 */
public class LechangeEndpoints {
    static final String SEED = "cloud/seed-cameras.json";
    static final String APP_ID = "lc-standin-app";
    static final String APP_SECRET = "lc-standin-secret";

    private static final Map<StandInCloud, LechangeEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** The phones bound to the open-platform app. */
    public final Set<String> phones = ConcurrentHashMap.newKeySet();
    /** user token to phone. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * deviceId to the device bound on the platform: phone, channels [{channelId, channelOnline,
     * alarmStatus, csStatus}], breathingLight "on"/"off", frameReverse "normal"/"reverse",
     * canBeUpgrade.
     */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** The controlPTZ params received, as sent. */
    public final List<JSONObject> ptz = Collections.synchronizedList(new ArrayList<>());

    /** One method of the open API: the phone of the params' token (null if it needs none). */
    interface Method {
        Object call(String phone, JSONObject params) throws CloudException;
    }

    /** The area's state of a running cloud, for tests. */
    public static LechangeEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final LechangeEndpoints lc = new LechangeEndpoints();
        OF_CLOUD.put(cloud, lc);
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
        JSONObject platform = seed.getJSONObject("lechange");
        String phone = platform.getJSONArray("phones").getString(0);
        for (int i = 0; i < platform.getJSONArray("phones").size(); i++) {
            lc.phones.add(platform.getJSONArray("phones").getString(i));
        }
        JSONObject bound = platform.getJSONObject("devices");
        for (String deviceId : bound.keySet()) {
            JSONObject device = bound.getJSONObject(deviceId);
            device.put("phone", phone);
            lc.devices.put(deviceId, device);
        }

        // 获取用户token: only for a phone bound to the app (TK1004 otherwise)
        lc.method(cloud, "userToken", false, (none, params) -> {
            if (!lc.phones.contains(params.getString("phone"))) {
                throw new CloudException("TK1004", "手机号未绑定");
            }
            String token = "Ut_" + UUID.randomUUID().toString().replace("-", "");
            lc.tokens.put(token, params.getString("phone"));
            JSONObject data = new JSONObject();
            data.put("userToken", token);
            return data;
        });

        // 设备列表: the phone's devices with their channels
        lc.method(cloud, "deviceList", true, (owner, params) -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> entry : lc.devices.entrySet()) {
                if (owner.equals(entry.getValue().getString("phone"))) {
                    JSONArray channels = new JSONArray();
                    for (Object item : entry.getValue().getJSONArray("channels")) {
                        JSONObject channel = (JSONObject) item;
                        JSONObject shown = new JSONObject();
                        shown.put("channelId", channel.getIntValue("channelId"));
                        shown.put("channelOnline", channel.getBooleanValue("channelOnline"));
                        channels.add(shown);
                    }
                    JSONObject device = new JSONObject();
                    device.put("deviceId", entry.getKey());
                    device.put("channels", channels);
                    list.add(device);
                }
            }
            JSONObject data = new JSONObject();
            data.put("devices", list);
            return data;
        });

        // 云台控制
        lc.method(cloud, "controlPTZ", true, (owner, params) -> {
            lc.online(lc.deviceOf(owner, params), params.getIntValue("channelId"));
            lc.ptz.add(params);
            return null;
        });

        // 解绑设备
        lc.method(cloud, "unBindDevice", true, (owner, params) -> {
            lc.deviceOf(owner, params);
            lc.devices.remove(params.getString("deviceId"));
            return null;
        });

        // 呼吸灯
        lc.method(cloud, "breathingLightStatus", true, (owner, params) ->
                value("status", lc.online(lc.deviceOf(owner, params), 0).getString("breathingLight")));
        lc.method(cloud, "modifyBreathingLight", true, (owner, params) -> {
            lc.online(lc.deviceOf(owner, params), 0).put("breathingLight", params.getString("status"));
            return null;
        });

        // 画面翻转
        lc.method(cloud, "frameReverseStatus", true, (owner, params) ->
                value("direction", lc.online(lc.deviceOf(owner, params), params.getIntValue("channelId")).getString("frameReverse")));
        lc.method(cloud, "modifyFrameReverseStatus", true, (owner, params) -> {
            lc.online(lc.deviceOf(owner, params), params.getIntValue("channelId")).put("frameReverse", params.getString("direction"));
            return null;
        });

        // 设备信息: the platform's record, answered for an offline device too
        lc.method(cloud, "bindDeviceInfo", true, (owner, params) -> {
            JSONObject device = lc.deviceOf(owner, params);
            JSONObject data = new JSONObject();
            data.put("deviceId", params.getString("deviceId"));
            data.put("canBeUpgrade", device.getBooleanValue("canBeUpgrade"));
            data.put("channels", device.getJSONArray("channels").clone());
            return data;
        });

        // 动检布防
        lc.method(cloud, "modifyDeviceAlarmStatus", true, (owner, params) -> {
            JSONObject device = lc.online(lc.deviceOf(owner, params), params.getIntValue("channelId"));
            lc.channel(device, params.getIntValue("channelId")).put("alarmStatus", params.getBooleanValue("enable") ? 1 : 0);
            return null;
        });

        // 绑定手机号 (adding cameras): {phone, smsCode}; the phone is bound to the app once a code is given
        lc.method(cloud, "userBind", false, (none, params) -> {
            if (params.getString("phone") == null || params.getString("smsCode") == null || params.getString("smsCode").isEmpty()) {
                throw new CloudException("TK1010", "短信验证码错误");
            }
            lc.phones.add(params.getString("phone"));
            return null;
        });

        // 设备是否被绑定 (adding cameras): any device, bound (to some phone) or not, mine or not
        lc.method(cloud, "checkDeviceBindOrNot", true, (owner, params) -> {
            JSONObject device = lc.devices.get(String.valueOf(params.getString("deviceId")));
            String boundTo = device == null ? null : device.getString("phone");
            JSONObject data = new JSONObject();
            data.put("isBind", boundTo != null);
            data.put("isMine", owner.equals(boundTo));
            return data;
        });

        // 设备是否在线 (adding cameras): "1" when a channel of it is on the platform, "0" otherwise
        lc.method(cloud, "deviceOnline", true, (owner, params) -> {
            JSONObject device = lc.devices.get(String.valueOf(params.getString("deviceId")));
            return value("onLine", device != null && lc.anyOnline(device) ? "1" : "0");
        });

        // 绑定设备 (adding cameras): {deviceId, code}; an online device no phone has, with its security code
        lc.method(cloud, "bindDevice", true, (owner, params) -> {
            JSONObject device = lc.devices.get(String.valueOf(params.getString("deviceId")));
            if (device == null) {
                throw new CloudException("DV1002", "设备不存在或不属于该用户");
            }
            synchronized (device) {
                if (device.getString("phone") != null) {
                    throw new CloudException("DV1003", "设备已被绑定");
                }
                if (!lc.anyOnline(device)) {
                    throw new CloudException("DV1007", "设备离线");
                }
                if (!String.valueOf(device.getString("code")).equals(params.getString("code"))) {
                    throw new CloudException("DV1014", "设备安全码错误");
                }
                device.put("phone", owner);
            }
            return null;
        });

        // 设备周边WiFi (re-configuring a camera's Wi-Fi): the networks the online device sees
        lc.method(cloud, "wifiAround", true, (owner, params) -> {
            JSONObject device = lc.online(lc.deviceOf(owner, params), 0);
            return value("wLan", device.getJSONArray("wLan") == null ? new JSONArray() : device.getJSONArray("wLan"));
        });

        // 设备切换WiFi (re-configuring a camera's Wi-Fi): the online device joins {ssid, bssid, password}
        lc.method(cloud, "controlDeviceWifi", true, (owner, params) -> {
            JSONObject device = lc.online(lc.deviceOf(owner, params), 0);
            device.put("ssid", params.getString("ssid"));
            device.put("wifiPassword", params.getString("password"));
            return null;
        });
    }

    /** Routes /openapi/name: checks the sign and the token, answers in the open API's shape. */
    private void method(StandInCloud cloud, String name, final boolean withToken, final Method method) {
        cloud.route("/openapi/" + name, request -> {
            JSONObject result = new JSONObject(true);
            JSONObject answer = new JSONObject(true);
            answer.put("id", request.body.getString("id"));
            try {
                JSONObject system = request.body.getJSONObject("system");
                if (system == null || !APP_ID.equals(system.getString("appId"))
                        || !CloudState.md5("time:" + system.getString("time") + ",nonce:" + system.getString("nonce")
                        + ",appSecret:" + APP_SECRET).equals(system.getString("sign"))) {
                    throw new CloudException("SN1001", "签名校验失败");
                }
                JSONObject params = request.body.getJSONObject("params") == null ? new JSONObject() : request.body.getJSONObject("params");
                String phone = null;
                if (withToken) {
                    phone = params.getString("token") == null ? null : tokens.get(params.getString("token"));
                    if (phone == null) {
                        throw new CloudException("TK1002", "用户token无效");
                    }
                }
                Object data = method.call(phone, params);
                result.put("code", "0");
                result.put("msg", "操作成功。");
                answer.put("result", result);
                answer.put("data", data);
            } catch (CloudException e) {
                result.put("code", e.resultCode);
                result.put("msg", e.getMessage());
                answer.put("result", result);
            }
            return new PlainAnswer(answer);
        });
    }

    /** The params' device, bound to the phone; DV1002 otherwise. */
    private JSONObject deviceOf(String phone, JSONObject params) throws CloudException {
        JSONObject device = devices.get(String.valueOf(params.getString("deviceId")));
        if (device == null || !phone.equals(device.getString("phone"))) {
            throw new CloudException("DV1002", "设备不存在或不属于该用户");
        }
        return device;
    }

    /** The device, when that channel of it is online; DV1007 otherwise. */
    private JSONObject online(JSONObject device, int channelId) throws CloudException {
        JSONObject channel = channel(device, channelId);
        if (channel == null || !channel.getBooleanValue("channelOnline")) {
            throw new CloudException("DV1007", "设备离线");
        }
        return device;
    }

    /** Whether some channel of the device is on the platform. */
    boolean anyOnline(JSONObject device) {
        for (Object item : device.getJSONArray("channels")) {
            if (((JSONObject) item).getBooleanValue("channelOnline")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject channel(JSONObject device, int channelId) {
        for (Object item : device.getJSONArray("channels")) {
            if (((JSONObject) item).getIntValue("channelId") == channelId) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONObject value(String name, Object value) {
        JSONObject data = new JSONObject();
        data.put(name, value);
        return data;
    }
}
