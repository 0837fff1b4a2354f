/*
 * Draws a two-sided curtain of vertical strips with small hooks along the top, and slides it by a
 * progress value from 0 to 100. Moves are animated frame by frame through Choreographer.
 * setProgress jumps straight to a value. moveToProgress stores a target, and startAnimation then
 * lets doFrame step from the current progress toward that target. These methods share the
 * progress, origin, target and start-time fields, so a jump first stops any running animation. At
 * 0 the strips cover the whole width; at 100 each half has slid fully past its own edge.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import com.elralio.smarthome.support.util.DisplayUtil;

// 自定义实现开启、关闭、暂停的窗帘的状态
public class CurtainAnimationView extends View implements Choreographer.FrameCallback {

    // 绘制相关
    private Paint paint;
    private float hook_height; // 窗帘挂头部分的高度
    private int viewWidth;  // 绘制View的宽度
    private int viewHeight; // 绘制View的高度
    private int mColor = 0xFF6CB3EF;
    private int mCount = 5; // 每侧窗帘条的数量
    /**
     * Trimmed from both sides of every strip, so neighbouring strips are separated by twice this
     * 1dp width.
     */
    private float gap_width;

    // 动画相关
    private Choreographer choreographer;
    private long startTime;
    /**
     * Milliseconds for a full travel from 0 to 100; shorter moves get a proportional share in
     * startAnimation.
     */
    private int duration = 2000;
    /**
     * Length of the current animation, recomputed on every startAnimation call.
     */
    private int animateDuration = 0;
    private boolean mIsRunning = false;
    // 动画
    private float progress; // 当前绘制的进度
    private float originProgress; // 动画开始时的进度
    private float dstProgress; // 目标的progress

    public CurtainAnimationView(Context context) {
        super(context);
        initView(context);
    }

    public CurtainAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CurtainAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setColor(int color) {
        this.mColor = color;
        paint.setColor(color);
        postInvalidate();
    }

    /**
     * Stops any animation first so that a queued frame cannot overwrite the value set here;
     * dstProgress is left unchanged.
     */
    public void setProgress(int progress) { // 直接设置进度
        stopAnimation();
        this.progress = progress;
        postInvalidate();
    }

    /**
     * If an animation is already running, it restarts from the current progress toward the new
     * target and keeps the frame callback already queued.
     */
    public void moveToProgress(int dstProgress) {
        this.dstProgress = dstProgress;
        startAnimation();
    }

    private void initView(Context context) {
        startTime = System.currentTimeMillis();
        choreographer = Choreographer.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mColor);
        hook_height = DisplayUtil.dip2Pix(getContext(), 20f); //顶部窗帘挂头部分的高度
        gap_width = DisplayUtil.dip2Pix(getContext(), 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The left half shifts left by viewWidth*unitProgress/2 and the right half, based at
        // viewWidth/2, shifts right by the same amount (the -x and +2x terms net to +x). Example:
        // width 1000 with 5 strips per side gives 100px strips; at progress 50 the first left
        // strip spans about -250 to -150 and is off-screen.
        float unitProgress = progress / 100;
        // 左右两侧各mCount条，每条宽度为viewWidth的1/(2*mCount)
        float width = viewWidth / (float) (mCount * 2);
        // The hook is 31% of a strip's width and is centred over the strip by the (width -
        // hook_width)/2 offset.
        float hook_width = width * 0.31f; // 上部挂头的宽度
        for (int i = 0; i < mCount; i++) {
            canvas.drawRect(
                    width * i + gap_width - viewWidth * unitProgress / 2, // left-左边
                    hook_height, // top
                    width * (i + 1) - gap_width - viewWidth * unitProgress / 2, // right
                    viewHeight, // bottom
                    paint);
            canvas.drawRect(
                    width * i + gap_width - viewWidth * unitProgress / 2 + viewWidth / 2f + 2 * viewWidth * unitProgress / 2, // left-左边
                    hook_height, // top
                    width * (i + 1) - gap_width - viewWidth * unitProgress / 2 + viewWidth / 2f + 2 * viewWidth * unitProgress / 2, // right
                    viewHeight, // bottom
                    paint);

            canvas.drawRect(
                    width * i + (width - hook_width) / 2f - viewWidth * unitProgress / 2,
                    0,
                    width * i + (width - hook_width) / 2f + hook_width - viewWidth * unitProgress / 2,
                    hook_height,
                    paint
            );
            canvas.drawRect(
                    width * i + (width - hook_width) / 2f - viewWidth * unitProgress / 2 + viewWidth / 2.0f + 2 * viewWidth * unitProgress / 2,
                    0,
                    width * i + (width - hook_width) / 2f + hook_width - viewWidth * unitProgress / 2 + viewWidth / 2.0f + 2 * viewWidth * unitProgress / 2,
                    hook_height,
                    paint
            );
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Linear step: origin 20, target 70 and a 1000ms duration give 20 + 0.4*50 = 40 at 400ms.
        // Once the elapsed time reaches animateDuration the value snaps to the target; otherwise
        // the next frame is requested.
        if (mIsRunning) {
            // 计算当前的progress
            long passTime = System.currentTimeMillis() - startTime;
            progress = originProgress + (passTime * 1.0f / animateDuration * (dstProgress - originProgress));
            invalidate();
            if (passTime >= animateDuration) {
                progress = dstProgress;
                stopAnimation();
            } else {
                choreographer.postFrameCallback(this);
            }
        }
    }

    public void startAnimation() {
        originProgress = progress;
        // Example: 30 to 80 gives 2000*50/100 = 1000ms. When the target equals the current value
        // the duration is 0, so the first frame ends the move because passTime >= 0.
        animateDuration = (int) (duration * Math.abs(dstProgress - originProgress) / 100);
        startTime = System.currentTimeMillis();
        // Removing before posting keeps only one callback queued. When an animation is already
        // running, only the origin, duration and start time change.
        if (!mIsRunning) {
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
            mIsRunning = true;
        }
    }

    public void stopAnimation() {
        if (mIsRunning) {
            choreographer.removeFrameCallback(this);
            mIsRunning = false;
        }
        // The start time is reset and a redraw requested even when nothing was running.
        startTime = System.currentTimeMillis();
        invalidate();
    }

}
