package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the sso/ endpoints that SSOApiUnit calls:
 * terminal registration, login by phone and password, by SMS code and by a WeChat account,
 * registration, password reset, binding a phone to a WeChat account, token to MQTT info; and the
 * version check (app/version) that the main screen makes after the login. No SMS goes out: a code
 * "sent" is kept in {@link #codes}, where tests read it.
 */
public class SsoEndpoints {
    private static final Map<StandInCloud, SsoEndpoints> OF_CLOUD = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom random = new SecureRandom();
    /** The characters of a secretKey: six of them, Base64 text before the rest of the key (CloudCipher). */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * phone to the login of an account: uId, phone, password (MD5, as the app sends it); the seed's
     * user first. The accounts themselves are CloudState.users.
     */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** The SMS codes sent: "login/", "register/", "password/" or "third-party/" + phone to the code. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The newest version of the app: versionCode, versionName (the URL is the cloud's own). */
    public final JSONObject latestVersion = new JSONObject(true);

    /** The area's state of a running cloud, for tests. */
    public static SsoEndpoints of(StandInCloud cloud) {
        return OF_CLOUD.get(cloud);
    }

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        final SsoEndpoints sso = new SsoEndpoints();
        OF_CLOUD.put(cloud, sso);
        JSONObject seeded = new JSONObject(true);
        seeded.put("uId", state.userId());
        seeded.put("phone", state.user.getString("phone"));
        seeded.put("password", CloudState.md5(state.user.getString("password")));
        sso.accounts.put(seeded.getString("phone"), seeded);
        sso.latestVersion.put("versionCode", 2);
        sso.latestVersion.put("versionName", "1.1.0");

        // 注册终端: the app's description of itself in, a terminalId out
        cloud.route("/sso/terminal", request -> {
            String terminalId = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            state.terminals.put(terminalId, request.body);
            JSONObject data = new JSONObject();
            data.put("terminalId", terminalId);
            return data;
        });

        // 手机号登录: phone and MD5 of the password in, account and MQTT info out
        cloud.route("/sso/login/phone", request -> {
            JSONObject account = sso.account(request.get("phone"));
            String password = request.get("password");
            if (password == null || !password.equalsIgnoreCase(account.getString("password"))) {
                throw new CloudException("20003", "账号或密码错误");
            }
            return loginData(cloud, account);
        });

        // 短信验证码登录
        cloud.route("/sso/login/verifycode/send", request -> sso.send("login/", sso.account(request.get("phone"))));
        cloud.route("/sso/login/verifycode", request -> {
            JSONObject account = sso.account(request.get("phone"));
            sso.check("login/", account.getString("phone"), request.get("authCode"));
            return loginData(cloud, account);
        });

        // 手机号注册: a new account, logged in at once
        cloud.route("/sso/register/verifycode/send", request -> {
            String phone = request.get("phone");
            if (phone == null || state.userOfPhone(phone) != null) {
                throw new CloudException("20001", "该手机号已注册");
            }
            return sso.send("register/", phone);
        });
        cloud.route("/sso/register/phone", request -> {
            String phone = request.get("phone");
            sso.check("register/", phone, request.get("authCode"));
            JSONObject account = sso.newAccount(state, phone);
            account.put("password", request.get("password"));
            return loginData(cloud, account);
        });

        // 重置密码: the new password, logged in at once
        cloud.route("/sso/password/verifycode/send", request -> sso.send("password/", sso.account(request.get("phone"))));
        cloud.route("/sso/password/reset", request -> {
            JSONObject account = sso.account(request.get("phone"));
            sso.check("password/", account.getString("phone"), request.get("authCode"));
            account.put("password", request.get("password"));
            return loginData(cloud, account);
        });

        // 第三方登录: the account the WeChat openId is bound to (MineEndpoints' bindings), else 30401
        cloud.route("/sso/login/third-party", request -> {
            String suffix = "/" + request.get("thirdType");
            for (Map.Entry<String, String> binding : MineEndpoints.of(cloud).thirdPartyBindings.entrySet()) {
                if (binding.getKey().endsWith(suffix) && binding.getValue().equals(request.get("openId"))) {
                    String uId = binding.getKey().substring(0, binding.getKey().length() - suffix.length());
                    for (JSONObject account : sso.accounts.values()) {
                        if (uId.equals(account.getString("uId"))) {
                            return loginData(cloud, account);
                        }
                    }
                }
            }
            throw new CloudException("30401", "该微信未绑定手机号");
        });

        // 第三方账号绑定手机: the phone's account (a new one for a new phone) gets the openId
        cloud.route("/sso/third-party/verifycode/send", request -> sso.send("third-party/", request.get("phone")));
        cloud.route("/sso/third-party/bind-phone", request -> {
            String phone = request.get("phone");
            sso.check("third-party/", phone, request.get("code"));
            JSONObject account = sso.accounts.get(phone);
            if (account == null) {
                account = sso.newAccount(state, phone);
            }
            MineEndpoints.of(cloud).thirdPartyBindings.put(account.getString("uId") + "/" + request.get("thirdType"),
                    request.get("openId"));
            return loginData(cloud, account);
        });

        // token换取MQTT信息: state 0 and the MQTT info for a token the cloud gave out, else state 1
        cloud.route("/sso/mqtt", request -> {
            String token = request.get("token");
            String uId = state.userOfToken(token);
            JSONObject data = new JSONObject(true);
            if (uId == null) {
                data.put("state", 1);
            } else {
                data.put("state", 0);
                data.put("mqttInfo", mqttInfo(cloud, uId, token));
            }
            return data;
        });

        // 版本检测: the newest version and where to download its package
        cloud.route("/app/version", request -> {
            JSONObject data = (JSONObject) sso.latestVersion.clone();
            String path = "/app/SmartHome-" + data.getString("versionName") + ".apk";
            cloud.file(path, "application/vnd.android.package-archive",
                    ("stand-in package " + data.getString("versionName")).getBytes(StandardCharsets.UTF_8));
            data.put("url", "http://" + request.header("Host") + path);
            return data;
        });
    }

    private JSONObject account(String phone) throws CloudException {
        JSONObject account = phone == null ? null : accounts.get(phone);
        if (account == null) {
            throw new CloudException("20002", "账号不存在");
        }
        return account;
    }

    /** A new account with a key of its own, no name and no avatar; its login has no password yet. */
    private synchronized JSONObject newAccount(CloudState state, String phone) {
        JSONObject account = new JSONObject(true);
        account.put("uId", String.valueOf(200000 + accounts.size()));
        account.put("phone", phone);
        accounts.put(phone, account);
        JSONObject user = (JSONObject) account.clone();
        user.put("nick", "");
        user.put("avatar", "");
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        user.put("secretKey", key.toString());
        state.users.put(account.getString("uId"), user);
        return account;
    }

    private Object send(String purpose, JSONObject account) throws CloudException {
        return send(purpose, account.getString("phone"));
    }

    /** "Sends" a six-digit code to the phone: keeps it for the check. */
    private Object send(String purpose, String phone) throws CloudException {
        if (phone == null || phone.isEmpty()) {
            throw new CloudException("10001", "手机号不能为空");
        }
        codes.put(purpose + phone, String.format("%06d", random.nextInt(1000000)));
        return null;
    }

    /** The code sent for this purpose to the phone; it is used up by a match. */
    private void check(String purpose, String phone, String code) throws CloudException {
        String sent = codes.get(purpose + phone);
        if (sent == null || !sent.equals(code)) {
            throw new CloudException("20004", "验证码错误");
        }
        codes.remove(purpose + phone);
    }

    /** What a login answers (RegisterPhoneBean): the account with a new token and the broker. */
    private static JSONObject loginData(StandInCloud cloud, JSONObject account) {
        String uId = account.getString("uId");
        String token = cloud.state().newToken(uId);
        JSONObject data = new JSONObject(true);
        data.put("uId", uId);
        data.put("token", token);
        data.put("secretKey", cloud.state().users.get(uId).getString("secretKey"));
        data.put("mqttInfo", mqttInfo(cloud, uId, token));
        return data;
    }

    /** The broker of this cloud; the app logs in to it with its uId and token. */
    static JSONObject mqttInfo(StandInCloud cloud, String uId, String token) {
        JSONObject info = new JSONObject(true);
        info.put("host", "127.0.0.1");
        info.put("port", String.valueOf(cloud.mqttPort()));
        info.put("user", uId);
        info.put("passwd", token);
        info.put("protocal", "tcp");
        return info;
    }
}
