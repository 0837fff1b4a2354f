package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud, nor of the EZVIZ open platform): the EZVIZ
 * cameras' settings that EzvizApiUnit calls. The app's cloud hands out an EZVIZ access token
 * (GET tpp/access-token?tppId=ys7); the EZVIZ open API (POST form to /ezviz/api/lapp/device/...
 * with accessToken and deviceSerial) answers {"code": "200" or an error, "msg", "data"}: 10002 for
 * a token it never gave, 20002 for a device it does not know. The devices' switches (defence,
 * scene i.e. lens cover, light, voice, mobile i.e. motion tracking; 0 off, 1 on) and the last
 * mirror command come from the "ezviz" part of cloud/seed-cameras.json.
 */
public class EzvizEndpoints {
    private static final Map<StandInCloud, EzvizEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** The access tokens handed out. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** deviceSerial to its switches: defence, scene, light, voice, mobile, mirror. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    interface Call {
        Object call(JSONObject device, CloudRequest request);
    }

    /** The area's state of a running cloud, for tests. */
    public static EzvizEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final EzvizEndpoints ez = new EzvizEndpoints();
        OF_CLOUD.put(cloud, ez);
        JSONObject seed = CloudState.readSeed(LechangeEndpoints.SEED).getJSONObject("ezviz");
        for (String serial : seed.keySet()) {
            ez.devices.put(serial, seed.getJSONObject(serial));
        }

        // 萤石AccessToken (the app's cloud, for its logged-in user)
        cloud.route("/tpp/access-token", request -> {
            cloud.userOf(request);
            if (!"ys7".equals(request.get("tppId"))) {
                throw new CloudException("30002", "不支持的第三方平台");
            }
            String token = "at." + UUID.randomUUID().toString().replace("-", "");
            ez.tokens.add(token);
            JSONObject data = new JSONObject();
            data.put("accessToken", token);
            return data;
        });

        ez.setting(cloud, "defence/set", "isDefence", "defence");
        ez.setting(cloud, "ptz/mirror", "command", "mirror");
        for (final String name : new String[]{"scene", "light", "voice", "mobile"}) {
            ez.setting(cloud, name + "/switch/set", "enable", name);
            ez.api(cloud, name + "/switch/status", (device, request) -> {
                JSONObject data = new JSONObject();
                data.put("enable", device.getIntValue(name));
                return data;
            });
        }
    }

    /** A setting: the request's parameter param becomes the device's key. */
    private void setting(StandInCloud cloud, String path, final String param, final String key) {
        api(cloud, path, (device, request) -> {
            device.put(key, Integer.parseInt(request.get(param)));
            return null;
        });
    }

    /** Routes /ezviz/api/lapp/device/path: checks the token and the device, answers in EZVIZ's shape. */
    private void api(StandInCloud cloud, String path, final Call call) {
        cloud.route("/ezviz/api/lapp/device/" + path, request -> {
            JSONObject answer = new JSONObject(true);
            JSONObject device = devices.get(String.valueOf(request.get("deviceSerial")));
            if (request.get("accessToken") == null || !tokens.contains(request.get("accessToken"))) {
                answer.put("code", "10002");
                answer.put("msg", "accessToken异常或过期");
            } else if (device == null) {
                answer.put("code", "20002");
                answer.put("msg", "设备不存在");
            } else {
                Object data;
                synchronized (device) {
                    data = call.call(device, request);
                }
                answer.put("code", "200");
                answer.put("msg", "操作成功!");
                answer.put("data", data);
            }
            return new PlainAnswer(answer);
        });
    }
}
