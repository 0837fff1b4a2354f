/*
 * Plain stand-in for com.umeng.socialize.shareboard.SnsPlatform (Umeng sign-in SDK, not served): the
 * platform entry that SHARE_MEDIA.toSnsPlatform() gives; the app reads only its platform.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {
    public SHARE_MEDIA mPlatform;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.mPlatform = platform;
    }
}
