package com.elralio.smarthome.base;

import android.app.Application;
import android.text.TextUtils;

import com.elralio.smarthome.entity.LocalInfo;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.area.AreaCache;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.mqtt.MQTTManager;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FlagsTool;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

/**
 * The application: holds what the screens share (the app's and phone's information, the device
 * and area caches, the MQTT connection) and ends a login.
 */
public class MainApplication extends Application {

    /** Flag 4 of FlagsTool: the privacy agreement was accepted. */
    private static final int FLAG_PRIVACY_AGREED = 4;

    private static MainApplication application;

    /** Set once a login (or a valid saved token) succeeded in this run. */
    public static boolean loginSuccess;

    private LocalInfo localInfo;
    private DeviceCache deviceCache;
    private AreaCache areaCache;
    private MQTTManager mqttManager;

    public static MainApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        loginSuccess = false;
        AppLifecycleManager.onAppStart(this);
        localInfo = new LocalInfo(this);
        deviceCache = new DeviceCache();
        areaCache = new AreaCache();
        mqttManager = new MQTTManager(this);
        restoreCommonHeaders();
        if (FlagsTool.getFlag(FLAG_PRIVACY_AGREED)) {
            initPrivacySDK();
        }
    }

    /**
     * A saved terminal and login go with every request again, as they did when they were made.
     */
    private void restoreCommonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        String terminalId = Preference.getPreferences().getTerminalId();
        String token = Preference.getPreferences().getAppToken();
        if (!TextUtils.isEmpty(terminalId)) {
            headers.put("W-TID", terminalId);
        }
        if (!TextUtils.isEmpty(token)) {
            headers.put("W-TOKEN", token);
        }
        OkGo.getInstance().addCommonHeaders(headers);
    }

    /**
     * What may run only after the privacy agreement was accepted: reading the phone's
     * identifiers for the terminal registration.
     */
    public void initPrivacySDK() {
        localInfo.readDeviceInfo(this);
    }

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    public DeviceCache getDeviceCache() {
        return deviceCache;
    }

    public AreaCache getAreaCache() {
        return areaCache;
    }

    public MQTTManager getMqttManager() {
        return mqttManager;
    }

    public void logout(boolean gotoLogin) {
        logout(gotoLogin, 0);
    }

    /**
     * Ends the login: forgets it, closes the MQTT connection and empties the caches. With
     * gotoLogin the screens that need a login close and the app starts over to the login;
     * reasonCode 1 (logged in on another phone) or 2 (token expired) says why.
     */
    public void logout(boolean gotoLogin, int reasonCode) {
        Preference.getPreferences().clearLogin();
        loginSuccess = false;
        mqttManager.disconnect();
        deviceCache.clear();
        areaCache.clear();
        AppLifecycleManager.onLogout(this, gotoLogin, reasonCode);
    }
}
