/*
 * Stand-in for the Lechange open-platform demo's business layer (com.calvarex.lechange.business),
 * which is not served: the app's calls to the Lechange open API (sign-in of the user, device and
 * channel lists, pan-tilt-zoom, device settings, binding). Each call is posted, the way
 * LechangeApiUnit posts, as {"params", "id", "system": {ver, appId, time, nonce, sign}} to
 * <host>/openapi/<method>, where host is the one given to init (HOST: the cloud's host from
 * ApiConstant, so the stand-in cloud answers). An answer is {"id", "result": {"code", "msg"},
 * "data"}; code "0" is success. Results go to the caller's Handler: what is the RetObject's
 * mErrorCode (0 success, 1 no answer, 2 refused by the API, -1 unreadable answer).
 * searchDevice and initDevice talk to the device on the local network, which is not here: the
 * device answers as their comments say.
 */
package com.calvarex.lechange.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvarex.lechange.business.entity.ChannelInfo;
import com.calvarex.lechange.business.entity.ChannelPTZInfo;
import com.calvarex.lechange.business.util.MD5Helper;
import com.elralio.smarthome.support.api.ApiConstant;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot;
import com.lechange.opensdk.api.bean.DeviceOnline;
import com.lechange.opensdk.api.bean.WifiAround;
import com.lechange.opensdk.media.DeviceInitInfo;
import com.lzy.okgo.model.Response;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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

    private static final long SEARCH_ANSWER_MILLIS = 1000;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchAnswer;
    /**
     * MAC addresses of the devices initDevice initialised.
     */
    private final Set<String> initialisedMacs = new HashSet<>();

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
     * Whether the device is bound to an open-platform account, and to this user's. obj is the
     * RetObject; on success its resp is a CheckDeviceBindOrNot.Response.
     */
    public void checkBindOrNot(String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        request("checkDeviceBindOrNot", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    CheckDeviceBindOrNot.Response resp = new CheckDeviceBindOrNot.Response();
                    resp.data = new CheckDeviceBindOrNot.ResponseData();
                    resp.data.isBind = data.getBooleanValue("isBind");
                    resp.data.isMine = data.getBooleanValue("isMine");
                    ret.resp = resp;
                }
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        });
    }

    /**
     * Whether the device is connected to the cloud. obj is the RetObject; on success its resp is a
     * DeviceOnline.Response whose onLine is "1" or "0".
     */
    public void checkOnline(String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        request("deviceOnline", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    DeviceOnline.Response resp = new DeviceOnline.Response();
                    resp.data = new DeviceOnline.ResponseData();
                    resp.data.onLine = data.getString("onLine");
                    ret.resp = resp;
                }
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        });
    }

    /**
     * The Wi-Fi networks the device sees. obj is the RetObject; on success its resp is a
     * WifiAround.Response.
     */
    public void getWifiStatus(String deviceId, final Handler handler) {
        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("deviceId", deviceId);
        request("wifiAround", params, new ApiCallback() {
            @Override
            public void onResult(RetObject ret, JSONObject data) {
                if (ret.mErrorCode == 0) {
                    WifiAround.Response resp = new WifiAround.Response();
                    resp.data = new WifiAround.ResponseData();
                    JSONArray list = data.getJSONArray("wLan");
                    for (int i = 0; list != null && i < list.size(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        WifiAround.ResponseData.WLanElement element = new WifiAround.ResponseData.WLanElement();
                        element.ssid = item.getString("ssid");
                        element.bssid = item.getString("bssid");
                        resp.data.wLan.add(element);
                    }
                    ret.resp = resp;
                }
                handler.obtainMessage(ret.mErrorCode, ret).sendToTarget();
            }
        });
    }

    /**
     * Looks for the device on the local network for up to timeout milliseconds. There is no local
     * network here: the device (wired, or just given the Wi-Fi) answers a second after the search
     * starts, and what 0 carries its DeviceInitInfo (status 1 until initDevice ran for its MAC
     * address, then 2). what -2 when the timeout is shorter than that. A new search or
     * stopSearchDevice ends the one before.
     */
    public void searchDevice(String deviceId, int timeout, final Handler handler) {
        stopSearchDevice();
        final DeviceInitInfo info = new DeviceInitInfo();
        info.mMac = macOf(deviceId);
        info.mStatus = initialisedMacs.contains(info.mMac) ? 2 : 1;
        final boolean found = timeout >= SEARCH_ANSWER_MILLIS;
        searchAnswer = new Runnable() {
            @Override
            public void run() {
                searchAnswer = null;
                if (found) {
                    handler.obtainMessage(0, info).sendToTarget();
                } else {
                    handler.obtainMessage(-2, null).sendToTarget();
                }
            }
        };
        searchHandler.postDelayed(searchAnswer, found ? SEARCH_ANSWER_MILLIS : timeout);
    }

    public void stopSearchDevice() {
        if (searchAnswer != null) {
            searchHandler.removeCallbacks(searchAnswer);
            searchAnswer = null;
        }
    }

    /**
     * Initialises the device of that MAC address on the local network with a password (its
     * security code). The device takes any password that is not empty: what 0, else -1; obj is
     * the message.
     */
    public void initDevice(String mac, String password, final Handler handler) {
        if (TextUtils.isEmpty(password)) {
            handler.obtainMessage(-1, "设备密码为空").sendToTarget();
            return;
        }
        initialisedMacs.add(mac);
        handler.obtainMessage(0, "设备初始化成功").sendToTarget();
    }

    /**
     * The MAC address the stand-in gives a device: locally administered, from its serial number.
     */
    private static String macOf(String deviceId) {
        int hash = deviceId == null ? 0 : deviceId.toUpperCase(Locale.US).hashCode();
        return String.format(Locale.US, "02:00:%02x:%02x:%02x:%02x",
                (hash >>> 24) & 0xff, (hash >>> 16) & 0xff, (hash >>> 8) & 0xff, hash & 0xff);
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
