/*
 * Plain stand-in for com.umeng.socialize.UMShareAPI (Umeng sharing and sign-in SDK, not served).
 * It knows whether WeChat is installed; there is no sign-in service behind it: a request for a
 * platform's user profile hands back a plain stand-in profile when the platform's app is installed,
 * and ends in onError otherwise.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /**
     * The action code the SDK reports for a user profile request.
     */
    static final int ACTION_GET_PROFILE = 2;
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static UMShareAPI instance;

    private final Context context;
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /**
     * WeChat and WeChat Moments are installed when the WeChat app is; other platforms never are.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isInstalled(activity, platform);
    }

    static boolean isInstalled(Context context, SHARE_MEDIA platform) {
        if (platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.WEIXIN_CIRCLE) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setShareConfig(UMShareConfig config) {
        if (config != null) {
            shareConfig = config;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        if (!isInstalled(activity, platform)) {
            listener.onError(platform, ACTION_GET_PROFILE, new Throwable("未安装微信"));
        } else {
            listener.onComplete(platform, ACTION_GET_PROFILE, standInProfile());
        }
    }

    /**
     * The user profile under the keys the SDK uses (openid, unionid, name and its older key
     * screen_name, iconurl, gender as "男"/"女"): always the same stand-in account.
     */
    private static Map<String, String> standInProfile() {
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", "standin-wechat-openid");
        profile.put("unionid", "standin-wechat-unionid");
        profile.put("name", "微信用户");
        profile.put("screen_name", "微信用户");
        profile.put("iconurl", "");
        profile.put("gender", "男");
        return profile;
    }

    /**
     * Drops the instance; the next get() makes a new one.
     */
    public void release() {
        synchronized (UMShareAPI.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
