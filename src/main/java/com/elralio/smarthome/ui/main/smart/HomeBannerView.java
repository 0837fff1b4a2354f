/*
 * Shows a full-size banner that crossfades between images using two stacked ImageViews, one opaque
 * and one transparent. Setup fills a two-item list with asset images, draws the first one and
 * schedules a main-thread task. Every five seconds that task flips which view is in front, loads
 * the next image into it and runs a 1.5-second fade-in over the other view. The host calls
 * onBindViewHolder and onViewRecycled to start and stop the cycle.
 */
package com.elralio.smarthome.ui.main.smart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elralio.smarthome.support.api.bean.BannerDataBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.ui.home.widget.IHomeWidget;

import java.util.ArrayList;
import java.util.List;

public class HomeBannerView extends FrameLayout implements IHomeWidget {

    private static final long DELAY_TIME = 5 * 1000;
    private static final long ANIMATION_DURATION = 1500;

    public HomeBannerView(Context context) {
        super(context);
        init(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Java assigns these fields right after the super constructor returns and before the
     * constructor body calls init, so they are ready there even though they are declared below the
     * constructors.
     */
    private ImageView[] iv_image = new ImageView[2];
    private ValueAnimator animator;
    private List<BannerDataBean> dataList = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    private int showIndex = 0;
    private int imageIndex = 0;

    private void init(final Context context) {
        iv_image[0] = createImageView();
        iv_image[1] = createImageView();
        this.addView(iv_image[0], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(iv_image[1], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iv_image[showIndex].setAlpha(1f);
        iv_image[(showIndex + 1) % 2].setAlpha(0f);

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With animated value v, the front view gets v and the back view gets 1 − v. At v
                // = 0.5 both are at half opacity, and their sum stays 1 throughout.
                iv_image[showIndex].setAlpha((float) animation.getAnimatedValue());
                iv_image[(showIndex + 1) % 2].setAlpha(1f - (float) animation.getAnimatedValue());
            }
        });

        getDataNet();
    }

    private ImageView createImageView() {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iv;
    }

    private void getDataNet() {
        dataList.clear();
        BannerDataBean bean1 = new BannerDataBean();
        bean1.imageUrl = "file:///android_asset/banner/image_banner0.png";
        dataList.add(bean1);
        BannerDataBean bean2 =new BannerDataBean();
        bean2.imageUrl = "file:///android_asset/banner/image_banner1.png";
        dataList.add(bean2);
        if (!dataList.isEmpty()) {
            displayImage(dataList.get(0), iv_image[showIndex]);
        }
        startAutoPlay();
    }

    private void switchImage() {
        showIndex = (showIndex + 1) % 2;
        // Trace from the start: showIndex goes 0→1 and imageIndex goes 0→1, so image_banner1 is
        // loaded into view 1 and fades in; on the next tick both return to 0. The modulo needs
        // dataList to be non-empty.
        imageIndex = (imageIndex + 1) % dataList.size();
        displayImage(dataList.get(imageIndex), iv_image[showIndex]);
        animator.start();
    }

    private void displayImage(Object path, ImageView iv_show) {
        GlideUtil.loadIcon(getContext(), ((BannerDataBean) path).imageUrl, iv_show);
    }

    // 自动轮播任务
    private final Runnable switchImageTask = new Runnable() {
        @Override
        public void run() {
            switchImage();
            handler.postDelayed(this, DELAY_TIME);
        }
    };

    // 开始自动轮播
    private void startAutoPlay() {
        // Without clearing first, a second call would start another chain, and the banner would
        // switch twice as often.
        stopAutoPlay(); // 确保先停止之前的轮播
        if (handler != null) {
            handler.postDelayed(switchImageTask, DELAY_TIME); // 启动轮播
        }
    }

    // 停止自动轮播
    private void stopAutoPlay() {
        if (handler != null) {
            // Passing null clears every callback on this handler; only switchImageTask is posted
            // to it here.
            handler.removeCallbacksAndMessages(null); // 停止所有的轮播任务
        }
    }

    @Override
    public void onBindViewHolder() {
        // 当绑定 ViewHolder 时，启动轮播
        startAutoPlay();
    }

    @Override
    public void onViewRecycled() {
        // 当视图被回收时，停止轮播
        stopAutoPlay();
    }
}
