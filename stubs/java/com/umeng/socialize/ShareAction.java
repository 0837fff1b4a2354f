/*
 * Plain stand-in for com.umeng.socialize.ShareAction (Umeng sharing SDK, not served). It hands the
 * link to the platform's app as a plain text share; without that app the share ends in onError.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) {
            callback.onStart(platform);
        }
        if (!UMShareAPI.isInstalled(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new Throwable("未安装微信"));
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        if (web != null) {
            if (!TextUtils.isEmpty(web.getTitle())) {
                text.append(web.getTitle()).append('\n');
            }
            if (!TextUtils.isEmpty(web.getDescription())) {
                text.append(web.getDescription()).append('\n');
            }
            text.append(web.toUrl());
        }
        // Both WeChat platforms get the same plain-text send here, while Umeng shares a link card
        // to the chosen target.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setPackage(UMShareAPI.WECHAT_PACKAGE);
        try {
            activity.startActivity(intent);
            // onResult fires as soon as WeChat opens, unlike Umeng, which reports only once the
            // share is done.
            if (callback != null) {
                callback.onResult(platform);
            }
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
        }
    }
}
