package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): air conditioning, purifier, heating,
 * ventilation, curtains and gateways. It adds their devices from cloud/seed-climate.json and
 * answers what their screens call: a gateway's child devices (those that joined it unbound
 * too, which CloudState.unbound holds and RemoteEndpoints' device/bind binds) and their
 * properties, and the commands setAll (every indoor unit of a central AC), requestChildThings
 * (the gateway names its children) and deleteChildThing.
 */
public class ClimateEndpoints {
    public static final String SEED = "cloud/seed-climate.json";

    private static final Map<StandInCloud, ClimateEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Units only their gateway knows of, in the seed's shape, until it names them in answer to
     * requestChildThings; then they join the cloud's unbound devices.
     */
    public final List<JSONObject> gatewayUnits = new ArrayList<>();

    /** The area's state of a running cloud, for tests. */
    public static ClimateEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final ClimateEndpoints climate = new ClimateEndpoints();
        OF_CLOUD.put(cloud, climate);
        JSONObject seed = CloudState.readSeed(SEED);
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            addDevice(state, devices.getJSONObject(i));
        }
        JSONArray unbound = seed.getJSONArray("unbound");
        for (int i = 0; i < unbound.size(); i++) {
            addUnbound(state, unbound.getJSONObject(i));
        }
        JSONArray units = seed.getJSONArray("gatewayUnits");
        for (int i = 0; i < units.size(); i++) {
            climate.gatewayUnits.add(units.getJSONObject(i));
        }

        // 子设备: the user's devices under the gateway, then the ones that joined it unbound
        // (relationFlag 0 until device/bind, RemoteEndpoints', binds them)
        cloud.route("/device/children", request -> {
            String gateway = gatewayOf(cloud, request);
            JSONArray things = new JSONArray();
            synchronized (state) {
                things.addAll(childrenOf(state, gateway));
                for (JSONObject device : state.unbound.values()) {
                    if (gateway.equals(device.getString("parentThing"))) {
                        JSONObject listed = (JSONObject) device.clone();
                        listed.remove("reported");
                        listed.put("relationFlag", "0");
                        things.add(listed);
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("things", things);
            return data;
        });

        // 子设备属性: ThingData of each of the user's devices under the gateway
        cloud.route("/device/children/properties", request -> {
            String gateway = gatewayOf(cloud, request);
            JSONArray childThings = new JSONArray();
            synchronized (state) {
                for (JSONObject child : childrenOf(state, gateway)) {
                    childThings.add(state.thingDataOf(child.getString("thingId")));
                }
            }
            JSONObject data = new JSONObject();
            data.put("childThings", childThings);
            return data;
        });

        // 全部开关: {"thingId": gateway, "identifier": "setAll", "args": {"PowerSwitch": 1}}
        cloud.broker().onCommand("setAll", (userId, gateway, request) -> {
            JSONObject args = request.getJSONObject("args");
            for (JSONObject child : childrenOf(state, gateway.getString("thingId"))) {
                JSONObject changed = state.mergeReported(child.getString("thingId"), args);
                cloud.broker().publish(dataTopic(userId), CloudMessages.propertiesChanged(child, changed));
            }
        });

        // 查询子设备: the gateway names each child (register); its own units join the unbound ones
        cloud.broker().onCommand("requestChildThings", (userId, gateway, request) -> {
            String gatewayId = gateway.getString("thingId");
            List<JSONObject> named = new ArrayList<>();
            synchronized (state) {
                named.addAll(childrenOf(state, gatewayId));
                for (JSONObject unit : new ArrayList<>(climate.gatewayUnits)) {
                    if (gatewayId.equals(unit.getString("parentThing"))) {
                        climate.gatewayUnits.remove(unit);
                        addUnbound(state, unit);
                    }
                }
                for (JSONObject device : state.unbound.values()) {
                    if (gatewayId.equals(device.getString("parentThing"))) {
                        named.add(device);
                    }
                }
            }
            for (JSONObject child : named) {
                JSONObject message = new JSONObject(true);
                message.put("thingId", child.getString("thingId"));
                message.put("method", "register");
                message.put("parentThing", gatewayId);
                message.put("productCode", child.getString("productCode"));
                cloud.broker().publish(dataTopic(userId), message.toJSONString());
            }
        });

        // 删除子设备: {"args": {"childThingId": id}}; the child leaves the gateway and the account
        cloud.broker().onCommand("deleteChildThing", (userId, gateway, request) -> {
            String childId = request.getJSONObject("args").getString("childThingId");
            JSONObject child;
            synchronized (state) {
                child = state.devices.get(childId);
                if (child == null) {
                    child = state.unbound.get(childId);
                }
                if (child == null || !gateway.getString("thingId").equals(child.getString("parentThing"))) {
                    System.out.println("[cloud] deleteChildThing: " + childId + " is no child of " + gateway.getString("thingId"));
                    return;
                }
                state.devices.remove(childId);
                state.reported.remove(childId);
                state.endpoints.remove(childId);
                state.unbound.remove(childId);
            }
            JSONObject message = new JSONObject(true);
            message.put("thingId", childId);
            message.put("method", "remove");
            message.put("parentThing", gateway.getString("thingId"));
            cloud.broker().publish(dataTopic(userId), message.toJSONString());
        });
    }

    private static String dataTopic(String userId) {
        return "biz/user/calvarex/" + userId + "/data";
    }

    /** The gateway of the request (thingId), which must be the user's. */
    private static String gatewayOf(StandInCloud cloud, CloudRequest request) throws CloudException {
        String uId = cloud.userOf(request);
        JSONObject gateway = cloud.state().devices.get(request.get("thingId"));
        if (gateway == null || !cloud.state().devicesOf(uId).contains(gateway)) {
            throw new CloudException("30001", "设备不存在");
        }
        return gateway.getString("thingId");
    }

    private static List<JSONObject> childrenOf(CloudState state, String gateway) {
        List<JSONObject> children = new ArrayList<>();
        synchronized (state) {
            for (JSONObject device : state.devices.values()) {
                if (gateway.equals(device.getString("parentThing"))) {
                    children.add(device);
                }
            }
        }
        return children;
    }

    /** Adds a device in the seed's shape (reported: name to value) to the cloud's devices. */
    private static void addDevice(CloudState state, JSONObject seedDevice) {
        JSONObject device = cloudShape(state, seedDevice);
        JSONObject values = (JSONObject) device.remove("reported");
        synchronized (state) {
            state.devices.put(device.getString("thingId"), device);
            state.reported.put(device.getString("thingId"), values);
            state.endpoints.put(device.getString("thingId"), new JSONArray());
        }
    }

    /** Adds a device in the seed's shape to the cloud's unbound devices, as it will be once bound. */
    private static void addUnbound(CloudState state, JSONObject seedDevice) {
        JSONObject device = cloudShape(state, seedDevice);
        device.put("relationFlag", "1");
        synchronized (state) {
            state.unbound.put(device.getString("thingId"), device);
        }
    }

    /** The device as the device list shows it, "reported" turned into name to {"value": v}. */
    private static JSONObject cloudShape(CloudState state, JSONObject seedDevice) {
        JSONObject device = (JSONObject) seedDevice.clone();
        JSONObject props = device.getJSONObject("reported");
        JSONObject values = new JSONObject(true);
        if (props != null) {
            for (String key : props.keySet()) {
                JSONObject property = new JSONObject(true);
                property.put("value", props.get(key));
                values.put(key, property);
            }
        }
        device.put("reported", values);
        JSONObject area = state.findArea(device.getString("areaCode"));
        if (area != null) {
            device.put("areaName", area.getString("name"));
        }
        return device;
    }
}
