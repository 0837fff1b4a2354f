/*
 * Plain stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng sharing and sign-in SDK, not
 * served): the platforms the app names.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.shareboard.SnsPlatform;

public enum SHARE_MEDIA {
    GENERIC,
    WEIXIN,
    WEIXIN_CIRCLE;

    public SnsPlatform toSnsPlatform() {
        return new SnsPlatform(this);
    }
}
