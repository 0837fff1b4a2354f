package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the sso/ endpoints that SSOApiUnit calls:
 * terminal registration, login by phone and password, token to MQTT info.
 */
public class SsoEndpoints {

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();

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
            String phone = request.get("phone");
            String password = request.get("password");
            if (!state.user.getString("phone").equals(phone)) {
                throw new CloudException("20002", "账号不存在");
            }
            if (password == null || !CloudState.md5(state.user.getString("password")).equalsIgnoreCase(password)) {
                throw new CloudException("20003", "账号或密码错误");
            }
            String token = state.newToken(state.userId());
            JSONObject data = new JSONObject(true);
            data.put("uId", state.userId());
            data.put("token", token);
            data.put("secretKey", state.user.getString("secretKey"));
            data.put("mqttInfo", mqttInfo(cloud, state.userId(), token));
            return data;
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
