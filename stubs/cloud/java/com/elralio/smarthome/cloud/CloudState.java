package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): everything it knows, in memory, seeded from
 * cloud/seed.json: the account, the terminals that registered, the tokens handed out, the areas
 * and the devices with their reported properties. Nothing is written back to disk.
 * <p>
 * The seed's devices, areas and records belong to the seeded account; the areas, automations and
 * records that the accounts keep apart name their account as "uId" ({@link #belongsTo}).
 */
public class CloudState {
    public static final String SEED = "cloud/seed.json";

    /** The seeded account: uId, phone, password (plain in the seed), nick, secretKey. */
    public final JSONObject user;
    /**
     * Every account by uId (uId, phone, nick, avatar, secretKey): the seeded one, the other users
     * of the seed (ShareEndpoints) and those registered (SsoEndpoints).
     */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final List<JSONObject> areas = new ArrayList<>();
    /** thingId to the device as the device list shows it (without "reported"). */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** thingId to the reported properties: name to {"value": ...}. */
    public final Map<String, JSONObject> reported = new LinkedHashMap<>();
    /** thingId to the device's endpoints (keys): epNum, alias, bindId, bindName. */
    public final Map<String, JSONArray> endpoints = new LinkedHashMap<>();
    /** terminalId to what the app told about itself when registering. */
    public final Map<String, JSONObject> terminals = new ConcurrentHashMap<>();
    /** token to uId. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * The alarm records of the user's devices, as record/alarm answers them (DeviceRecordBean's
     * fields, timeStamp in seconds), in any order (record/alarm sorts them); seeded by the areas'
     * Endpoints (RecordEndpoints from seed-records.json).
     */
    public final List<JSONObject> alarmRecords = new ArrayList<>();
    /**
     * Devices the cloud knows that no account has bound yet (e.g. a remote control made from a
     * matched code library), by thingId, as the device list shows them plus their "reported";
     * device/bind moves one into the devices.
     */
    public final Map<String, JSONObject> unbound = new LinkedHashMap<>();

    public CloudState(String seedJson) {
        JSONObject seed = JSON.parseObject(seedJson);
        user = seed.getJSONObject("user");
        if (user != null) {
            users.put(user.getString("uId"), user);
        }
        JSONArray areaArray = seed.getJSONArray("areas");
        if (areaArray != null) {
            for (int i = 0; i < areaArray.size(); i++) {
                areas.add(areaArray.getJSONObject(i));
            }
        }
        JSONArray deviceArray = seed.getJSONArray("devices");
        for (int i = 0; i < deviceArray.size(); i++) {
            JSONObject device = deviceArray.getJSONObject(i);
            JSONObject props = device.getJSONObject("reported");
            device.remove("reported");
            JSONArray eps = device.getJSONArray("endpoints");
            device.remove("endpoints");
            JSONObject values = new JSONObject(true);
            if (props != null) {
                for (String key : props.keySet()) {
                    values.put(key, propertyValue(props.get(key)));
                }
            }
            String areaCode = device.getString("areaCode");
            JSONObject area = findArea(areaCode);
            if (area != null) {
                device.put("areaName", area.getString("name"));
            }
            devices.put(device.getString("thingId"), device);
            reported.put(device.getString("thingId"), values);
            endpoints.put(device.getString("thingId"), eps == null ? new JSONArray() : eps);
        }
    }

    public static CloudState fromSeed() throws IOException {
        InputStream in = CloudState.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null) {
            throw new IOException(SEED + " is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new CloudState(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** An area's own seed file beside seed.json (e.g. "cloud/seed-share.json"). */
    public static JSONObject readSeed(String name) {
        InputStream in = CloudState.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException(name + " is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(name + " can't be read", e);
        }
    }

    public String userId() {
        return user.getString("uId");
    }

    /** The account with that phone number, or null. */
    public JSONObject userOfPhone(String phone) {
        for (JSONObject account : users.values()) {
            if (account.getString("phone").equals(phone)) {
                return account;
            }
        }
        return null;
    }

    /** Whether the item (an area, an automation, a record) is the account's; one without "uId" is the seed's. */
    public boolean belongsTo(JSONObject item, String uId) {
        String owner = item.getString("uId");
        return (owner == null ? userId() : owner).equals(uId);
    }

    public JSONObject findArea(String code) {
        if (code == null) return null;
        for (JSONObject area : areas) {
            if (code.equals(area.getString("code"))) {
                return area;
            }
        }
        return null;
    }

    public synchronized String newToken(String uId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uId);
        return token;
    }

    /** The user of a token, or null when the cloud never gave it out. */
    public String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized List<JSONObject> devicesOf(String uId) {
        // The one account owns every device of the seed.
        List<JSONObject> list = new ArrayList<>();
        if (userId().equals(uId)) {
            list.addAll(devices.values());
        }
        return list;
    }

    /** The device's data as ThingData reads it, or null for an unknown device. */
    public synchronized JSONObject thingDataOf(String thingId) {
        JSONObject values = reported.get(thingId);
        if (values == null) {
            return null;
        }
        JSONObject metadata = new JSONObject(true);
        metadata.put("reported", values.clone());
        JSONObject properties = new JSONObject(true);
        properties.put("metadata", metadata);
        JSONObject endpointData = new JSONObject(true);
        endpointData.put("endpoints", endpoints.get(thingId).clone());
        JSONObject thingData = new JSONObject(true);
        thingData.put("thingId", thingId);
        thingData.put("properties", properties);
        thingData.put("endpointData", endpointData);
        return thingData;
    }

    /**
     * Merges a command's arguments into the device's reported properties. Returns what changed,
     * in the reported shape, or null for an unknown device.
     */
    public synchronized JSONObject mergeReported(String thingId, JSONObject args) {
        JSONObject values = reported.get(thingId);
        if (values == null) {
            return null;
        }
        JSONObject changed = new JSONObject(true);
        for (String key : args.keySet()) {
            JSONObject value = propertyValue(args.get(key));
            values.put(key, value);
            changed.put(key, value);
        }
        return changed;
    }

    private static JSONObject propertyValue(Object value) {
        JSONObject property = new JSONObject(true);
        property.put("value", value);
        return property;
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
