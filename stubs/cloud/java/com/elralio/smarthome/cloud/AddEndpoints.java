package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): adding devices. From cloud/seed-add.json it
 * knows devices by the id on their QR code (factory), Zigbee devices in pairing mode near a
 * gateway, and wall pads waiting to be authorised. It answers device/bind-info (who bound a
 * device), device/bind of such a device (50115 while it has not reached the cloud; a device the
 * cloud made or that joined a gateway goes to the handler registered before) and pad/auth/login,
 * and takes the commands accessNetwork (the pairing devices near the gateway join it and it names
 * each one: register) and bindSwitch (the gateway binds a key of a switch: the key appears among
 * the switch's endpoints).
 */
public class AddEndpoints {
    static final String SEED = "cloud/seed-add.json";

    private static final Map<StandInCloud, AddEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** Devices known by their QR code that the account has not bound, by thingId; "owner" when another user bound it. */
    public final Map<String, JSONObject> factory = new LinkedHashMap<>();
    /** Zigbee devices in pairing mode; "near" is the gateway they can join. */
    public final List<JSONObject> pairing = Collections.synchronizedList(new ArrayList<>());
    /** The devices whose device/bind was answered 50115 (not online yet), once per answer. */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<>());
    /** The bindSwitch commands the gateways took, as childThingId + "/" + epNum. */
    public final List<String> boundKeys = Collections.synchronizedList(new ArrayList<>());
    private JSONObject pads;

    /** The area's state of a running cloud, for tests. */
    public static AddEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    /** The device reaches the cloud (it joined a network): device/bind takes it from now on. */
    public void online(String thingId) {
        synchronized (factory) {
            factory.get(thingId).put("status", 1);
        }
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final AddEndpoints add = new AddEndpoints();
        OF_CLOUD.put(cloud, add);
        JSONObject seed = CloudState.readSeed(SEED);
        JSONArray factory = seed.getJSONArray("factory");
        for (int i = 0; i < factory.size(); i++) {
            add.factory.put(factory.getJSONObject(i).getString("thingId"), factory.getJSONObject(i));
        }
        JSONArray pairing = seed.getJSONArray("pairing");
        for (int i = 0; i < pairing.size(); i++) {
            add.pairing.add(pairing.getJSONObject(i));
        }
        add.pads = seed.getJSONObject("pads");

        // 设备绑定信息: ?thingId=; flag 1 and the binder's uid and phone when someone bound it
        cloud.route("/device/bind-info", request -> {
            String uId = cloud.userOf(request);
            String thingId = request.get("thingId");
            JSONObject data = new JSONObject(true);
            JSONObject known;
            synchronized (add.factory) {
                known = add.factory.get(thingId);
            }
            if (state.devicesOf(uId).contains(state.devices.get(thingId))) {
                data.put("uid", uId);
                data.put("flag", 1);
                data.put("phone", state.user.getString("phone"));
            } else if (known != null && known.containsKey("owner")) {
                data.put("uid", known.getJSONObject("owner").getString("uId"));
                data.put("flag", 1);
                data.put("phone", known.getJSONObject("owner").getString("phone"));
            } else {
                data.put("flag", 0);
            }
            return data;
        });

        // 绑定设备: {thingId, productCode, verifyCode, parentThingId, extData}; a device known by
        // its QR code moves to the account once it is online (from another user's too)
        final Endpoint other = cloud.endpoint("/device/bind");
        cloud.route("/device/bind", request -> {
            cloud.userOf(request);
            String thingId = request.get("thingId");
            JSONObject device;
            synchronized (add.factory) {
                device = add.factory.get(thingId);
                if (device == null) {
                    if (other == null) {
                        throw new CloudException("30001", "设备不存在");
                    }
                    return other.handle(request);
                }
                if (!device.getString("productCode").equals(request.get("productCode"))) {
                    throw new CloudException("30001", "设备不存在");
                }
                if (device.getIntValue("status") == 0) {
                    add.refused.add(thingId);
                    throw new CloudException("50115", "设备未上线，请稍后再试");
                }
                add.factory.remove(thingId);
            }
            device.remove("owner");
            device.put("relationFlag", "1");
            device.put("alias", "");
            if (request.get("parentThingId") != null) {
                device.put("parentThing", request.get("parentThingId"));
                device.put("gwID", request.get("parentThingId"));
            }
            toAccount(state, device);
            return null;
        });

        // 扫码授权平板登录: {qrCode}; the pad showing that code logs in to the account (once)
        cloud.route("/pad/auth/login", request -> {
            cloud.userOf(request);
            JSONObject pad;
            synchronized (add) {
                pad = (JSONObject) add.pads.remove(request.get("qrCode"));
            }
            if (pad == null) {
                throw new CloudException("50301", "二维码已失效");
            }
            pad.put("relationFlag", "1");
            pad.put("alias", "");
            toAccount(state, pad);
            return null;
        });

        // 开放入网: {"thingId": gateway, "args": {"thingId": gateway, "validTime": 60}}; the devices
        // in pairing mode near it join it unbound and the gateway names each one
        cloud.broker().onCommand("accessNetwork", (userId, gateway, request) -> {
            String gatewayId = gateway.getString("thingId");
            List<JSONObject> joined = new ArrayList<>();
            synchronized (add.pairing) {
                for (JSONObject device : new ArrayList<>(add.pairing)) {
                    if (gatewayId.equals(device.getString("near"))) {
                        add.pairing.remove(device);
                        joined.add(device);
                    }
                }
            }
            for (JSONObject device : joined) {
                JSONObject unbound = (JSONObject) device.clone();
                unbound.remove("near");
                unbound.put("relationFlag", "1");
                unbound.put("alias", "");
                unbound.put("parentThing", gatewayId);
                unbound.put("gwID", gatewayId);
                unbound.put("reported", reportedShape(unbound.getJSONObject("reported")));
                synchronized (state) {
                    state.unbound.put(unbound.getString("thingId"), unbound);
                }
                JSONObject message = new JSONObject(true);
                message.put("thingId", unbound.getString("thingId"));
                message.put("method", "register");
                message.put("parentThing", gatewayId);
                message.put("productCode", unbound.getString("productCode"));
                cloud.broker().publish("biz/user/calvarex/" + userId + "/data", message.toJSONString());
            }
        });

        // 绑定开关按键: {"args": {"childThingId": id, "epNum": "1"}}; the key joins the switch's endpoints
        cloud.broker().onCommand("bindSwitch", (userId, gateway, request) -> {
            JSONObject args = request.getJSONObject("args");
            String childId = args.getString("childThingId");
            add.boundKeys.add(childId + "/" + args.getString("epNum"));
            synchronized (state) {
                JSONArray eps = state.endpoints.get(childId);
                if (eps == null || !gateway.getString("thingId").equals(state.devices.get(childId).getString("parentThing"))) {
                    System.out.println("[cloud] bindSwitch: " + childId + " is no bound child of " + gateway.getString("thingId"));
                    return;
                }
                for (int i = 0; i < eps.size(); i++) {
                    if (args.getString("epNum").equals(eps.getJSONObject(i).getString("epNum"))) {
                        return;
                    }
                }
                JSONObject ep = new JSONObject(true);
                ep.put("epNum", args.getString("epNum"));
                eps.add(ep);
            }
        });
    }

    /** The device (seed shape, reported as name to value) becomes one of the account's. */
    private static void toAccount(CloudState state, JSONObject device) {
        JSONObject reported = reportedShape((JSONObject) device.remove("reported"));
        synchronized (state) {
            state.devices.put(device.getString("thingId"), device);
            state.reported.put(device.getString("thingId"), reported);
            state.endpoints.put(device.getString("thingId"), new JSONArray());
        }
    }

    /** name to value becomes name to {"value": value}, as the cloud keeps reported properties. */
    private static JSONObject reportedShape(JSONObject values) {
        JSONObject reported = new JSONObject(true);
        if (values != null) {
            for (String key : values.keySet()) {
                JSONObject property = new JSONObject(true);
                property.put("value", values.get(key));
                reported.put(key, property);
            }
        }
        return reported;
    }
}
