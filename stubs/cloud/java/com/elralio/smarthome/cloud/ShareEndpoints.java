package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the share/ endpoints that ShareApiUnit calls:
 * finding a user by phone number, sharing the account's own devices and scenes with another user,
 * the users they are shared with (the owner first, type 1, then the others, type 0), cancelling a
 * share, and who owns a device or scene shared with the account. Seeded from cloud/seed-share.json,
 * whose other users join the accounts (CloudState.users).
 * Scenes are taken by their id as sent (AutomationEndpoints keeps them).
 */
public class ShareEndpoints {
    static final String SEED = "cloud/seed-share.json";

    /** thingId or sceneId to the uIds it is shared with, in the order shared. */
    private final Map<String, Set<String>> deviceShares = new LinkedHashMap<>();
    private final Map<String, Set<String>> sceneShares = new LinkedHashMap<>();
    /** thingId or sceneId, shared with the account, to the uId of its owner. */
    private final JSONObject deviceOwners;
    private final JSONObject sceneOwners;

    private ShareEndpoints(CloudState state, JSONObject seed) {
        JSONArray userArray = seed.getJSONArray("users");
        for (int i = 0; i < userArray.size(); i++) {
            state.users.put(userArray.getJSONObject(i).getString("uId"), userArray.getJSONObject(i));
        }
        readShares(seed.getJSONObject("deviceShares"), deviceShares);
        readShares(seed.getJSONObject("sceneShares"), sceneShares);
        deviceOwners = seed.getJSONObject("deviceOwners");
        sceneOwners = seed.getJSONObject("sceneOwners");
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final ShareEndpoints share = new ShareEndpoints(state, CloudState.readSeed(SEED));

        // 按手机号查找用户: the account, or null when no account has that phone number
        cloud.route("/share/user/search", request -> {
            cloud.userOf(request);
            JSONObject user = state.userOfPhone(request.get("phone"));
            return user == null ? null : share.userBean(state, user.getString("uId"), 0);
        });

        cloud.route("/share/device/users", request -> {
            String uId = cloud.userOf(request);
            String thingId = share.ownDevice(state, uId, request.get("thingId"));
            synchronized (share) {
                return share.usersOf(state, uId, share.deviceShares.get(thingId));
            }
        });

        cloud.route("/share/scene/users", request -> {
            String uId = cloud.userOf(request);
            synchronized (share) {
                return share.usersOf(state, uId, share.sceneShares.get(request.get("sceneId")));
            }
        });

        cloud.route("/share/device", request -> {
            String uId = cloud.userOf(request);
            String thingId = share.ownDevice(state, uId, request.get("thingId"));
            share.add(state, uId, share.deviceShares, thingId, request.get("uId"));
            return null;
        });

        // 批量分享设备: every device must be the user's own, else nothing is shared
        cloud.route("/share/device/batch", request -> {
            String uId = cloud.userOf(request);
            JSONArray thingIds = request.body.getJSONArray("thingIds");
            if (thingIds == null || thingIds.isEmpty()) {
                throw new CloudException("10001", "参数错误");
            }
            for (int i = 0; i < thingIds.size(); i++) {
                share.ownDevice(state, uId, thingIds.getString(i));
            }
            for (int i = 0; i < thingIds.size(); i++) {
                share.add(state, uId, share.deviceShares, thingIds.getString(i), request.get("uId"));
            }
            return null;
        });

        cloud.route("/share/scene", request -> {
            String uId = cloud.userOf(request);
            share.add(state, uId, share.sceneShares, request.get("sceneId"), request.get("uId"));
            return null;
        });

        cloud.route("/share/device/cancel", request -> {
            String uId = cloud.userOf(request);
            String thingId = share.ownDevice(state, uId, request.get("thingId"));
            share.cancel(share.deviceShares, thingId, request.get("uId"));
            return null;
        });

        cloud.route("/share/scene/cancel", request -> {
            cloud.userOf(request);
            share.cancel(share.sceneShares, request.get("sceneId"), request.get("uId"));
            return null;
        });

        // 设备的分享者: the owner of a device of the account's list (the account itself for its own)
        cloud.route("/share/device/owner", request -> {
            String uId = cloud.userOf(request);
            String thingId = request.get("thingId");
            JSONObject device = state.devices.get(thingId);
            if (device == null || !state.devicesOf(uId).contains(device)) {
                throw new CloudException("30001", "设备不存在");
            }
            synchronized (share) {
                String owner = share.deviceOwners.getString(thingId);
                return share.userBean(state, owner == null ? uId : owner, 1);
            }
        });

        cloud.route("/share/scene/owner", request -> {
            String uId = cloud.userOf(request);
            synchronized (share) {
                String owner = share.sceneOwners.getString(request.get("sceneId"));
                return share.userBean(state, owner == null ? uId : owner, 1);
            }
        });
    }

    /** The thingId when it names a device the user owns (not one shared with the user). */
    private String ownDevice(CloudState state, String uId, String thingId) throws CloudException {
        JSONObject device = thingId == null ? null : state.devices.get(thingId);
        if (device == null || !state.devicesOf(uId).contains(device)) {
            throw new CloudException("30001", "设备不存在");
        }
        if (!"1".equals(device.getString("relationFlag"))) {
            throw new CloudException("30002", "无权分享该设备");
        }
        return thingId;
    }

    private synchronized void add(CloudState state, String owner, Map<String, Set<String>> shares, String id, String uId)
            throws CloudException {
        if (owner.equals(uId)) {
            throw new CloudException("30004", "不能分享给自己");
        }
        if (id == null || uId == null || !state.users.containsKey(uId)) {
            throw new CloudException("30003", "用户不存在");
        }
        Set<String> sharedWith = shares.get(id);
        if (sharedWith == null) {
            sharedWith = new LinkedHashSet<>();
            shares.put(id, sharedWith);
        }
        sharedWith.add(uId);
    }

    private synchronized void cancel(Map<String, Set<String>> shares, String id, String uId) throws CloudException {
        Set<String> sharedWith = id == null ? null : shares.get(id);
        if (sharedWith == null || !sharedWith.remove(uId)) {
            throw new CloudException("30005", "未分享给该用户");
        }
    }

    /** The owner (type 1) first, then the users shared with (type 0). */
    private JSONArray usersOf(CloudState state, String owner, Set<String> sharedWith) {
        JSONArray list = new JSONArray();
        list.add(userBean(state, owner, 1));
        if (sharedWith != null) {
            for (String uId : sharedWith) {
                list.add(userBean(state, uId, 0));
            }
        }
        return list;
    }

    /** A user as ShareUserBean reads it. */
    private JSONObject userBean(CloudState state, String uId, int type) {
        JSONObject source = state.users.get(uId);
        JSONObject user = new JSONObject(true);
        user.put("uId", uId);
        user.put("phone", source.getString("phone"));
        user.put("nick", source.getString("nick"));
        user.put("nickname", source.getString("nick"));
        user.put("avatar", source.getString("avatar"));
        user.put("type", type);
        return user;
    }

    private static void readShares(JSONObject seed, Map<String, Set<String>> shares) {
        for (String id : seed.keySet()) {
            shares.put(id, new LinkedHashSet<>(seed.getJSONArray(id).toJavaList(String.class)));
        }
    }
}
