/*
 * Plain stand-in for com.umeng.socialize.UMAuthListener (Umeng sign-in SDK, not served): the callback
 * the app hands to UMShareAPI.getPlatformInfo, with the members the app implements.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SHARE_MEDIA platform);

    /**
     * data holds the platform's user profile (openid, unionid, screen_name, iconurl, gender).
     */
    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
