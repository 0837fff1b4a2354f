/*
 * Stand-in for the Lechange open-platform demo's business layer (com.calvarex.lechange.business),
 * which is not served: the app's calls to the Lechange open API (sign-in of the user, device and
 * channel lists, pan-tilt-zoom, device settings, binding). Each call is posted, the way
 * LechangeApiUnit posts, as {"params", "id", "system": {ver, appId, time, nonce, sign}} to
 * <host>/openapi/<method>, where host is the one given to init (HOST: the cloud's host from
 * ApiConstant, so the stand-in cloud answers). An answer is {"id", "result": {"code", "msg"},
 * "data"}; code "0" is success. Results go to the caller's Handler: what is the RetObject's
 * mErrorCode (0 success, 1 no answer, 2 refused by the API, -1 unreadable answer).
 */
package com.calvarex.lechange.business;

import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvarex.lechange.business.entity.ChannelInfo;
import com.calvarex.lechange.business.entity.ChannelPTZInfo;
import com.calvarex.lechange.business.util.MD5Helper;
import com.elralio.smarthome.support.api.ApiConstant;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Business {

    /**
     * The app's key pair on the (stand-in) Lechange open platform; the cloud checks the sign
     * made with them.
     */
    public static final String APP_ID = "lc-standin-app";
    public static final String APP_SECRET = "lc-standin-secret";
    /**
     * host:port of the open API, without scheme.
     */
    public static final String HOST = ApiConstant.CLOUD_HOST;
    /**
     * Security code of a device whose QR code has none.
     */
    public static final String DEFAULT_SC_CODE = "admin";

    /**
     * Code of userToken when the phone is not yet bound to the open-platform app.
     */
    private static final String CODE_PHONE_NOT_BOUND = "TK1004";

    private static Business instance;

    public static Business getInstance() {
        if (instance == null) {
            synchronized (Business.class) {
                if (instance == null)
                    instance = new Business();
            }
        }
        return instance;
    }

    private Business() {
    }

    /**
     * Result of a call, the obj of most messages.
     */
    public static class RetObject {
        /**
         * 0 success, 1 no answer, 2 refused by the API (its code in apiRetCode), -1 unreadable
         * answer.
         */
        public int mErrorCode;
        public String mMsg;
        /**
         * The API's result code, e.g. "0" or "OP1001".
         */
        public String apiRetCode;
        /**
         * The parsed answer of calls that hand it on.
         */
        public Object resp;
    }

    private String appId;
    private String appSecret;
    private String host;
    private String token;
    /**
     * Channels of the device lists loaded so far, by uuid.
     */
    private final Map<String, ChannelInfo> channels = new LinkedHashMap<>();

    public void init(String appId, String appSecret, String host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Gets the user token of the phone (the app account). what 0 carries the token, 1 means the
     * phone is not bound to the open-platform app yet (bind it with checkUserSms), -1 a failure
     * with its message.
     */
    public void userlogin(String phone, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("phone", phone);
        request("userToken", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    handler.obtainMessage(0, data.getString("userToken")).sendToTarget();
                } else if (CODE_PHONE_NOT_BOUND.equals(ret.apiRetCode)) {
                    handler.obtainMessage(1, ret.mMsg).sendToTarget();
                } else {
                    handler.obtainMessage(-1, ret.mMsg).sendToTarget();
                }
            }
        });
    }

    /**
     * Binds the phone to the open-platform app with the code of its SMS. obj is the message.
     */
    public void checkUserSms(String phone, String smsCode, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("phone", phone);
        params.put("smsCode", smsCode);
        request("userBind", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                handler.obtainMessage(ret.mErrorCode, ret.mMsg).sendToTarget();
            }
        });
    }

    /**
     * Loads the channels of the user's own devices; getChannelBySn reads them afterwards.
     */
    public void getChannelList(final Handler handler) {
        loadChannels("deviceList", handler);
    }

    /**
     * Loads the channels of the devices shared with the user.
     */
    public void getBeAuthDeviceList(final Handler handler) {
        loadChannels("beAuthDeviceList", handler);
    }

    /**
     * The first loaded channel of the device with this serial number, or null.
     */
    public ChannelInfo getChannelBySn(String sn) {
        for (ChannelInfo channel : channels.values()) {
            if (channel.getDeviceCode().equals(sn)) {
                return channel;
            }
        }
        return null;
    }

    private void loadChannels(String method, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        request(method, params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    JSONArray devices = data.getJSONArray("devices");
                    for (int i = 0; devices != null && i < devices.size(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        String deviceId = device.getString("deviceId");
                        JSONArray list = device.getJSONArray("channels");
                        for (int j = 0; list != null && j < list.size(); j++) {
                            JSONObject channel = list.getJSONObject(j);
                            int index = channel.getIntValue("channelId");
                            String uuid = index + "$" + deviceId;
                            channels.put(uuid, new ChannelInfo(uuid, deviceId, index,
                                    channel.getBooleanValue("channelOnline") ? ChannelInfo.ChannelState.Online : ChannelInfo.ChannelState.Offline,
                                    device.getString("encryptKey")));
                        }
                    }
                }
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        });
    }

    /**
     * Moves or stops the camera of the channel. obj is the RetObject.
     */
    public void AsynControlPtz(String uuid, ChannelPTZInfo ptzInfo, final Handler handler) {
        ChannelInfo channel = channels.get(uuid);
        int h = 0, v = 0, z = 0;
        if (ptzInfo.getDirection() != null) {
            switch (ptzInfo.getDirection()) {
                case Left:
                    h = -1;
                    break;
                case Right:
                    h = 1;
                    break;
                case Up:
                    v = 1;
                    break;
                case Down:
                    v = -1;
                    break;
                case ZoomIn:
                    z = 1;
                    break;
                case ZoomOut:
                    z = -1;
                    break;
            }
        }
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", channel.getDeviceCode());
        params.put("channelId", String.valueOf(channel.getIndex()));
        params.put("operation", ptzInfo.getOperation() == ChannelPTZInfo.Operation.Stop ? "stop" : "move");
        params.put("h", h);
        params.put("v", v);
        params.put("z", z);
        // milliseconds of movement
        params.put("duration", ptzInfo.getDuration() == ChannelPTZInfo.Duration.Long ? 1000 : 200);
        request("controlPTZ", params, retHandler(handler));
    }

    /**
     * Unbinds the device from the user's open-platform account. obj is the RetObject.
     */
    public void unBindDevice(final String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        request("unBindDevice", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    Iterator<ChannelInfo> iterator = channels.values().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getDeviceCode().equals(deviceId)) {
                            iterator.remove();
                        }
                    }
                }
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        });
    }

    /**
     * what 0 carries the breathing light's status, "on" or "off".
     */
    public void getBreathingLightStatus(String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        request("breathingLightStatus", params, statusHandler("status", handler));
    }

    public void setBreathingLightStatus(String deviceId, boolean on, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        params.put("status", on ? "on" : "off");
        request("modifyBreathingLight", params, retHandler(handler));
    }

    /**
     * what 0 carries the picture's direction, "normal" or "reverse".
     */
    public void getCameraReverseStatus(String deviceId, String channelId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        params.put("channelId", channelId);
        request("frameReverseStatus", params, statusHandler("direction", handler));
    }

    public void setCameraReverseStatus(String deviceId, String channelId, boolean reverse, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        params.put("channelId", channelId);
        params.put("direction", reverse ? "reverse" : "normal");
        request("modifyFrameReverseStatus", params, retHandler(handler));
    }

    /**
     * what 0 carries a Bundle of the channel: alarmStatus (int, 0 disarmed), cloudStatus (int,
     * the cloud storage) and canBeUpgrade (boolean, of the device). A failure carries null.
     */
    public void getDeviceInfo(String uuid, final Handler handler) {
        final ChannelInfo channel = channels.get(uuid);
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", channel.getDeviceCode());
        request("bindDeviceInfo", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode != 0) {
                    handler.obtainMessage(ret.mErrorCode, null).sendToTarget();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("canBeUpgrade", data.getBooleanValue("canBeUpgrade"));
                JSONArray list = data.getJSONArray("channels");
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (item.getIntValue("channelId") == channel.getIndex()) {
                        bundle.putInt("alarmStatus", item.getIntValue("alarmStatus"));
                        bundle.putInt("cloudStatus", item.getIntValue("csStatus"));
                    }
                }
                handler.obtainMessage(0, bundle).sendToTarget();
            }
        });
    }

    /**
     * Arms (enable) or disarms the channel's motion alarm. obj is the RetObject.
     */
    public void modifyAlarmStatus(boolean enable, String uuid, final Handler handler) {
        ChannelInfo channel = channels.get(uuid);
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", channel.getDeviceCode());
        params.put("channelId", String.valueOf(channel.getIndex()));
        params.put("enable", enable);
        request("modifyDeviceAlarmStatus", params, retHandler(handler));
    }

    /**
     * Binds the device to the user's open-platform account with its security code. obj is the
     * RetObject.
     */
    public void bindDevice(String deviceId, String code, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        params.put("code", code);
        request("bindDevice", params, retHandler(handler));
    }

    /**
     * Moves the device to another Wi-Fi network. obj is the RetObject; apiRetCode "OP1001" is the
     * answer of a device that dropped off while switching.
     */
    public void connectWifi(String token, String bssid, String ssid, String password, String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        params.put("ssid", ssid);
        params.put("bssid", bssid);
        params.put("linkEnable", true);
        params.put("password", password);
        request("controlDeviceWifi", params, retHandler(handler));
    }

    /**
     * Hands the RetObject on as obj.
     */
    private ApiCallback retHandler(final Handler handler) {
        return new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        };
    }

    /**
     * Hands the named string of the answer's data on as obj, or the RetObject of a failure.
     */
    private ApiCallback statusHandler(final String key, final Handler handler) {
        return new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    handler.obtainMessage(0, data.getString(key)).sendToTarget();
                } else {
                    handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
                }
            }
        };
    }

    private interface ApiCallback {
        /**
         * On the main thread; data is the answer's data object (null if there is none).
         */
        void onResult(RetObject ret, JSONObject data);
    }

    private void request(String method, JSONObject params, final ApiCallback callback) {
        String scheme = ApiConstant.CLOUD.substring(0, ApiConstant.CLOUD.indexOf("://") + 3);
        OkGo.<String>post(scheme + host + "/openapi/" + method).upJson(sign(params).toJSONString()).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                RetObject ret = new RetObject();
                JSONObject data = null;
                try {
                    JSONObject json = JSON.parseObject(response.body());
                    JSONObject result = json.getJSONObject("result");
                    ret.apiRetCode = result.getString("code");
                    ret.mMsg = result.getString("msg");
                    ret.mErrorCode = "0".equals(ret.apiRetCode) ? 0 : 2;
                    data = json.getJSONObject("data");
                } catch (RuntimeException e) {
                    ret.mErrorCode = -1;
                    ret.mMsg = "数据解析失败";
                }
                callback.onResult(ret, data);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                RetObject ret = new RetObject();
                ret.mErrorCode = 1;
                ret.mMsg = "网络请求失败";
                callback.onResult(ret, null);
            }
        });
    }

    /**
     * Wraps the params with a new id and the signed system block: sign is the lowercase MD5 of
     * "time:<time>,nonce:<nonce>,appSecret:<secret>", time in seconds.
     */
    private JSONObject sign(JSONObject params) {
        JSONObject json = new JSONObject();
        json.put("params", params);
        json.put("id", UUID.randomUUID().toString());
        JSONObject system = new JSONObject();
        system.put("ver", "1.0");
        system.put("appId", appId);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        system.put("time", time);
        system.put("nonce", nonce);
        system.put("sign", MD5Helper.encodeToLowerCase("time:" + time + ",nonce:" + nonce + ",appSecret:" + appSecret));
        json.put("system", system);
        return json;
    }
}
