/*
 * Plain stand-in for com.umeng.socialize.UMShareConfig (Umeng sign-in SDK, not served): the settings
 * the app sets on UMShareAPI before asking for a platform's user profile.
 */
package com.umeng.socialize;

public class UMShareConfig {
    private boolean needAuthOnGetUserInfo;

    /**
     * Whether getPlatformInfo authorizes again before it reads the user profile.
     */
    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        this.needAuthOnGetUserInfo = need;
        return this;
    }
}
