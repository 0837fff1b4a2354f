/*
 * A FrameLayout that fills itself with one ImageView when it is built, and has Glide load the
 * network_config_waiting drawable into it. All four constructors go through init, so the view
 * behaves the same whether it is created in code or inflated from XML. No method is offered to
 * change the image afterwards.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elralio.smarthome.R;

public class GifPlayerView extends FrameLayout {
    public GifPlayerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public GifPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GifPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GifPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        ImageView imageView = new ImageView(context);
        // MATCH_PARENT in both directions makes the image take the whole frame.
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Glide.with(context) ties the load to the lifecycle of that context. RESOURCE caches the
        // decoded resource on disk, and Glide animates the drawable if it is a GIF.
        Glide.with(context).load(R.drawable.network_config_waiting).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
    }
}
