/*
 * Plain stand-in for com.umeng.socialize.media.UMImage (Umeng sharing SDK, not served): an image
 * from the app's resources, used as the thumbnail of a shared link.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final Context context;
    private final int resId;

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }
}
