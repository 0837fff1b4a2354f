/*
 * Screen that shows one capture: start() packs an image URL and a name into the intent extras,
 * initView binds the title bar and views, and the image and name are filled in from those extras
 * once the window has focus. Glide loads the image with automatic disk caching, and the screen
 * closes on logout.
 */
package com.elralio.smarthome.ui.device.lechange.record;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.view.TitleView;

public class CaptureDetailActivity extends BaseActivity {
    /**
     * Shared by every instance; AUTOMATIC lets Glide choose which image data to keep on disk.
     */
    private static final RequestOptions options_image = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

    private TitleView titleView;

    private ImageView iv_image;
    private TextView tv_name;

    public static void start(Context context, String url, String name) {
        Intent intent = new Intent(context, CaptureDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {

        titleView = findViewById(R.id.title_view);
        titleView.title("查看详情").enableBack(this);

        iv_image = findViewById(R.id.iv_image);
        tv_name = findViewById(R.id.tv_name);

    }

    /**
     * Runs on every focus gain, so the extras are read again and the image load is issued again
     * each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            String url = getIntent().getStringExtra("url");
            String name = getIntent().getStringExtra("name");

            GlideUtil.loadImage(this, url, iv_image, options_image);

            tv_name.setText(name);
        }
    }


    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_capture_detail;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }
}
