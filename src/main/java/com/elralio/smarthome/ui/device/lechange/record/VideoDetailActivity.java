/*
 * Shows one recorded video: start() passes its URL and name as extras, the first focus gain loads
 * a preview image from that URL with Glide and hands the URL to the VideoView, and a play button
 * swaps the preview for the video. When playback completes the play button reappears over the
 * video view, so the next tap restarts from the beginning.
 */
package com.elralio.smarthome.ui.device.lechange.record;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.view.TitleView;

public class VideoDetailActivity extends BaseActivity {

    private static final RequestOptions options_image = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

    private TitleView titleView;
    private ImageView iv_image, iv_video_play;
    private TextView tv_name;
    private VideoView mVideoView;
    private MediaController mMediaController;
    private boolean contentLoaded;

    /**
     * Both extras are read back with the same keys in onWindowFocusChanged.
     */
    public static void start(Context context, String url, String name) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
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
        iv_video_play = findViewById(R.id.iv_video_play);
        iv_video_play.setOnClickListener(this);

        mVideoView = findViewById(R.id.video_view);
        // Only the button is restored on completion; the preview image stays hidden and the video
        // view stays visible.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                iv_video_play.setVisibility(View.VISIBLE);
            }
        });

        mMediaController = new MediaController(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus gain only, so the preview is loaded and the video path set
        // once.
        if (hasFocus && !contentLoaded) {
            contentLoaded = true;
            String url = getIntent().getStringExtra("url");
            String name = getIntent().getStringExtra("name");

            GlideUtil.loadImage(this, url, iv_image, options_image);

            tv_name.setText(name);
            // An empty or null URL leaves the VideoView without a source, while the preview load
            // is still attempted.
            if (!TextUtils.isEmpty(url))
                mVideoView.setVideoPath(url);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == iv_video_play) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            } else {
                // Hides the preview and button before showing the video view, then seeks to 0 so
                // replays after completion start from the beginning.
                iv_image.setVisibility(View.GONE);
                iv_video_play.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.seekTo(0);
                mVideoView.requestFocus();
                mVideoView.start();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_video_detail;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }
}
