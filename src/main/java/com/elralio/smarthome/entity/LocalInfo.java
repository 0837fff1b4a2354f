package com.elralio.smarthome.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.elralio.smarthome.support.preference.Preference;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells the cloud about itself and the phone when it registers as a terminal.
 * The app's own fields are filled at once; the phone's identifiers only after the user accepted
 * the privacy agreement (readDeviceInfo).
 */
public class LocalInfo {

    /** This installation's id: made once and kept in Preference. */
    public String appID;
    /** The phone's language, e.g. zh_CN. */
    public String appLang;
    public String appVersion;
    public int appVersionCode;
    /** The phone's id (Android ID); empty until the privacy agreement is accepted. */
    public String deviceId = "";
    public String os = "Android";
    public String osVersion = Build.VERSION.RELEASE;
    /** The store the app was installed from; empty when unknown. */
    public String market = "";

    public LocalInfo(Context context) {
        appID = Preference.getPreferences().getAppID();
        if (TextUtils.isEmpty(appID)) {
            appID = UUID.randomUUID().toString().replace("-", "");
            Preference.getPreferences().saveAppID(appID);
        }
        appLang = Locale.getDefault().toString();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName == null ? "" : info.versionName;
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
    }

    /**
     * Reads the phone's identifiers; called once the privacy agreement is accepted.
     */
    @SuppressLint("HardwareIds")
    public void readDeviceInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId == null ? "" : androidId;
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        market = installer == null ? "" : installer;
    }
}
