package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the cameras and locks to add (Lechange
 * cameras, K5 and Wozai locks, EZVIZ cameras). From cloud/seed-addcam.json each device waits in
 * CloudState.unbound, and the Lechange ones in the open platform's records (LechangeEndpoints).
 * device/bind-info tells who bound one (another user, "owner"); device/bind answers 50115 while
 * the device has not reached the cloud, refuses an EZVIZ camera's wrong verify code, and hands the
 * rest on to the handler registered before (which moves the device to the account); a bound
 * EZVIZ camera joins the EZVIZ open API's devices. Any other device goes to the handlers
 * registered before.
 */
public class AddCamEndpoints {
    static final String SEED = "cloud/seed-addcam.json";

    private static final Map<StandInCloud, AddCamEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** thingId to its seed entry: productCode, online, owner, lechange, verifyCode. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private LechangeEndpoints lechange;

    /** The area's state of a running cloud, for tests. */
    public static AddCamEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    /** The device reaches the cloud (and the Lechange platform): it joined a network. */
    public synchronized void online(String thingId) {
        devices.get(thingId).put("online", true);
        JSONObject record = lechange.devices.get(thingId);
        if (record != null) {
            record.getJSONArray("channels").getJSONObject(0).put("channelOnline", true);
        }
    }

    private synchronized boolean isOnline(String thingId) {
        JSONObject record = lechange.devices.get(thingId);
        return record != null ? lechange.anyOnline(record) : devices.get(thingId).getBooleanValue("online");
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final AddCamEndpoints add = new AddCamEndpoints();
        OF_CLOUD.put(cloud, add);
        add.lechange = LechangeEndpoints.of(cloud);
        JSONArray seed = CloudState.readSeed(SEED).getJSONArray("devices");
        for (int i = 0; i < seed.size(); i++) {
            JSONObject entry = seed.getJSONObject(i);
            String thingId = entry.getString("thingId");
            add.devices.put(thingId, entry);
            JSONObject device = new JSONObject(true);
            device.put("thingId", thingId);
            device.put("productCode", entry.getString("productCode"));
            device.put("status", 1);
            device.put("relationFlag", "1");
            device.put("alias", "");
            device.put("reported", new JSONObject());
            synchronized (state) {
                state.unbound.put(thingId, device);
            }
            JSONObject lc = entry.getJSONObject("lechange");
            if (lc != null) {
                JSONObject channel = new JSONObject();
                channel.put("channelId", 0);
                channel.put("channelOnline", entry.getBooleanValue("online"));
                channel.put("alarmStatus", 0);
                channel.put("csStatus", 0);
                JSONObject record = new JSONObject();
                record.put("channels", new JSONArray(Collections.<Object>singletonList(channel)));
                record.put("code", lc.getString("code"));
                record.put("breathingLight", "on");
                record.put("frameReverse", "normal");
                record.put("canBeUpgrade", false);
                if (entry.containsKey("owner")) {
                    record.put("phone", entry.getJSONObject("owner").getString("phone"));
                }
                add.lechange.devices.put(thingId, record);
            }
        }

        // 设备绑定信息: ?thingId=; one of these that another user bound, else the handler before
        final Endpoint otherInfo = cloud.endpoint("/device/bind-info");
        cloud.route("/device/bind-info", request -> {
            cloud.userOf(request);
            JSONObject entry = add.devices.get(request.get("thingId"));
            if (entry == null || !entry.containsKey("owner") || !state.unbound.containsKey(request.get("thingId"))) {
                if (otherInfo == null) {
                    throw new CloudException("30001", "设备不存在");
                }
                return otherInfo.handle(request);
            }
            JSONObject data = new JSONObject(true);
            data.put("uid", entry.getJSONObject("owner").getString("uId"));
            data.put("flag", 1);
            data.put("phone", entry.getJSONObject("owner").getString("phone"));
            return data;
        });

        // 绑定设备: {thingId, productCode, verifyCode, parentThingId, extData}; once the device is online
        final Endpoint otherBind = cloud.endpoint("/device/bind");
        cloud.route("/device/bind", request -> {
            String thingId = request.get("thingId");
            JSONObject entry = add.devices.get(thingId);
            if (entry == null || !state.unbound.containsKey(thingId)) {
                if (otherBind == null) {
                    throw new CloudException("30001", "设备不存在");
                }
                return otherBind.handle(request);
            }
            cloud.userOf(request);
            if (!add.isOnline(thingId)) {
                throw new CloudException("50115", "设备未上线，请稍后再试");
            }
            JSONObject extData = request.body.getJSONObject("extData");
            if (entry.containsKey("verifyCode")
                    && (extData == null || !entry.getString("verifyCode").equals(extData.getString("verifyCode")))) {
                throw new CloudException("50116", "设备验证码错误");
            }
            Object answer = otherBind.handle(request);
            EzvizEndpoints ezviz = EzvizEndpoints.of(cloud);
            if (entry.containsKey("verifyCode") && ezviz != null) {
                JSONObject switches = new JSONObject();
                for (String name : new String[]{"defence", "scene", "light", "voice", "mobile"}) {
                    switches.put(name, 0);
                }
                switches.put("mirror", -1);
                ezviz.devices.put(thingId, switches);
            }
            return answer;
        });
    }
}
