package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the endpoints of the "mine" screens: user
 * info, nickname and avatar (UserApiUnit), feedback (AppApiUnit), push switches (PushApiUnit),
 * the community login and navigation (CommunityApiUnit) with a tiny page under /community/h5/,
 * WeChat binding and logout (SSOApiUnit).
 */
public class MineEndpoints {
    /** The product types of the push switches; one the user never set is on. */
    static final String[] PUSH_TYPES = {"powerSwitch", "curtain", "lock", "security", "socket", "camera", "ENVMonitor"};
    static final String COMMUNITY_PAGE = "/community/h5/index.html";

    private static final Map<StandInCloud, MineEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());

    /** uId to the master switch of app pushes. */
    public final Map<String, Integer> userPushFlags = new ConcurrentHashMap<>();
    /** uId + "/" + pushType + "/" + productType to that switch. */
    public final Map<String, Integer> typePushFlags = new ConcurrentHashMap<>();
    /** Feedback as sent: content, email, uId. */
    public final List<JSONObject> feedbacks = Collections.synchronizedList(new ArrayList<>());
    /** uId + "/" + thirdCode to the bound third-party openId. */
    public final Map<String, String> thirdPartyBindings = new ConcurrentHashMap<>();
    /** Accounts logged in to the community. */
    public final Map<String, String> communityUsers = new ConcurrentHashMap<>();

    /** The area's state of a running cloud, for tests. */
    public static MineEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final MineEndpoints mine = new MineEndpoints();
        OF_CLOUD.put(cloud, mine);

        // 用户信息: of the account that asks
        cloud.route("/user/info", request -> {
            JSONObject account = state.users.get(cloud.userOf(request));
            JSONObject user = new JSONObject(true);
            user.put("uId", account.getString("uId"));
            user.put("phone", account.getString("phone"));
            user.put("nick", account.getString("nick"));
            user.put("avatar", account.getString("avatar"));
            return user;
        });

        // 修改昵称
        cloud.route("/user/update", request -> {
            state.users.get(cloud.userOf(request)).put("nick", request.get("nick"));
            return null;
        });

        // 上传头像: multipart part "file", served afterwards at the URL /user/info gives
        cloud.route("/user/avatar", request -> {
            String uId = cloud.userOf(request);
            byte[] image = filePart(request, "file");
            if (image == null || image.length == 0) {
                throw new CloudException("10001", "未收到图片");
            }
            String path = "/user/avatar/" + uId + "-" + System.currentTimeMillis() + ".jpg";
            cloud.file(path, "image/jpeg", image);
            state.users.get(uId).put("avatar", "http://" + request.header("Host") + path);
            return null;
        });

        // 意见反馈
        cloud.route("/app/feedback", request -> {
            String uId = cloud.userOf(request);
            String content = request.get("content");
            if (content == null || content.trim().isEmpty()) {
                throw new CloudException("10001", "反馈内容不能为空");
            }
            JSONObject feedback = new JSONObject(true);
            feedback.put("uId", uId);
            feedback.put("content", content);
            feedback.put("email", request.get("email"));
            mine.feedbacks.add(feedback);
            return null;
        });

        // 推送总开关
        cloud.route("/push/user", request -> {
            String uId = cloud.userOf(request);
            JSONObject info = new JSONObject();
            info.put("pushFlag", mine.userPushFlags.getOrDefault(uId, 1));
            return pushInfos(Collections.singletonList(info));
        });
        cloud.route("/push/user/set", request -> {
            String uId = cloud.userOf(request);
            mine.userPushFlags.put(uId, flag(request));
            return null;
        });

        // 各类设备的推送开关, pushType 1: app推送, 2: 短信
        cloud.route("/push/type", request -> {
            String uId = cloud.userOf(request);
            List<JSONObject> infos = new ArrayList<>();
            for (String productType : PUSH_TYPES) {
                JSONObject info = new JSONObject(true);
                info.put("productType", productType);
                info.put("pushFlag", mine.typePushFlags.getOrDefault(
                        uId + "/" + request.get("pushType") + "/" + productType, 1));
                infos.add(info);
            }
            return pushInfos(infos);
        });
        cloud.route("/push/type/set", request -> {
            String uId = cloud.userOf(request);
            String productType = request.get("productType");
            if (!Arrays.asList(PUSH_TYPES).contains(productType)) {
                throw new CloudException("10001", "不支持的设备类型");
            }
            mine.typePushFlags.put(uId + "/" + request.get("pushType") + "/" + productType, flag(request));
            return null;
        });

        // 社区登录: the community's id of the app account
        cloud.route("/community/login", request -> {
            cloud.userOf(request);
            String account = request.get("account");
            if (account == null || account.isEmpty()) {
                throw new CloudException("10001", "账号不能为空");
            }
            String communityId = "C" + account;
            mine.communityUsers.put(account, communityId);
            return communityId;
        });

        // 社区首页导航: its "首页" entry is the page the community screen opens
        cloud.route("/community/main-index", request -> {
            String account = request.get("account");
            if (account == null || !mine.communityUsers.containsKey(account)) {
                throw new CloudException("10002", "未登录社区");
            }
            String base = "http://" + request.header("Host");
            JSONArray navBars = new JSONArray();
            navBars.add(navigation("首页", base + COMMUNITY_PAGE));
            JSONObject data = new JSONObject();
            data.put("navBars", navBars);
            return data;
        });
        cloud.file(COMMUNITY_PAGE, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>智慧社区</title></head><body><h1>智慧社区</h1><p>社区服务(本机替身)</p></body></html>")
                .getBytes(StandardCharsets.UTF_8));

        // 第三方绑定: whether the account of a phone has bound a third party
        cloud.route("/sso/third-party/check-phone", request -> {
            String phone = request.get("phone");
            String uId = state.user.getString("phone").equals(phone) ? state.userId() : null;
            return bindState(uId != null && mine.thirdPartyBindings.containsKey(uId + "/" + request.get("thirdCode")));
        });

        // whether an openId is bound to an account
        cloud.route("/sso/third-party/check-openid", request ->
                bindState(mine.thirdPartyBindings.containsValue(request.get("openId"))));

        cloud.route("/sso/third-party/bind", request -> {
            String uId = cloud.userOf(request);
            String openId = request.get("openId");
            if (!uId.equals(request.get("uid"))) {
                throw new CloudException("20006", "用户不匹配");
            }
            if (openId == null || mine.thirdPartyBindings.containsValue(openId)) {
                throw new CloudException("20007", "该微信号已经绑定其他手机号");
            }
            mine.thirdPartyBindings.put(uId + "/" + request.get("thirdCode"), openId);
            return null;
        });

        cloud.route("/sso/third-party/unbind", request -> {
            String uId = cloud.userOf(request);
            if (!uId.equals(request.get("uid"))) {
                throw new CloudException("20006", "用户不匹配");
            }
            if (mine.thirdPartyBindings.remove(uId + "/" + request.get("thirdCode")) == null) {
                throw new CloudException("20008", "未绑定");
            }
            return null;
        });

        // 退出登录: the token is no longer valid
        cloud.route("/sso/logout", request -> {
            String token = request.get("token");
            if (token == null || state.tokens.remove(token) == null) {
                throw new CloudException("20005", "登录已失效，请重新登录");
            }
            return null;
        });
    }

    private static JSONObject pushInfos(List<JSONObject> infos) {
        JSONObject data = new JSONObject();
        data.put("pushInfos", new JSONArray(new ArrayList<Object>(infos)));
        return data;
    }

    private static int flag(CloudRequest request) throws CloudException {
        String flag = request.get("pushFlag");
        if (!"0".equals(flag) && !"1".equals(flag)) {
            throw new CloudException("10001", "pushFlag无效");
        }
        return Integer.parseInt(flag);
    }

    private static JSONObject bindState(boolean bound) {
        JSONObject data = new JSONObject();
        data.put("bindState", bound ? 1 : 0);
        return data;
    }

    private static JSONObject navigation(String name, String url) {
        JSONObject navigation = new JSONObject(true);
        navigation.put("name", name);
        navigation.put("url", url);
        return navigation;
    }

    /** The content of the multipart part of this name, or null. */
    static byte[] filePart(CloudRequest request, String name) {
        String contentType = request.header("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length()).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.raw;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                // the part ends with CRLF before the next delimiter
                int from = headersEnd + 4;
                byte[] content = new byte[Math.max(0, next - 2 - from)];
                System.arraycopy(body, from, content, 0, content.length);
                return content;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
