package com.elralio.smarthome.support.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.elralio.smarthome.R;

/**
 * Image loads through Glide, tied to the lifecycle of the context given.
 */
public class GlideUtil {

    /**
     * A user's avatar from its URL, cropped to a circle. The default avatar shows while loading
     * and when the URL is empty or fails.
     */
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        RequestOptions options = RequestOptions.circleCropTransform()
                .placeholder(R.mipmap.icon_avatar_default)
                .error(R.mipmap.icon_avatar_default)
                .fallback(R.mipmap.icon_avatar_default);
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /**
     * An icon or banner image from its URL, as it is.
     */
    public static void loadIcon(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * An image from its URL with the caller's options; null options load it as it is.
     */
    public static void loadImage(Context context, String url, ImageView imageView, RequestOptions options) {
        RequestBuilder<Drawable> builder = Glide.with(context).load(url);
        if (options != null) {
            builder = builder.apply(options);
        }
        builder.into(imageView);
    }
}
