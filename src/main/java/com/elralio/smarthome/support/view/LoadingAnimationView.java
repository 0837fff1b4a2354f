/*
 * Draws seven dots that chase one another round the view centre, largest first. startAnimation
 * stamps startTime and posts a Choreographer frame callback. While mIsRunning holds, doFrame
 * invalidates and reposts itself, so onDraw runs each frame and places every dot from the time
 * elapsed. stopAnimation clears the flag, which ends the chain, and redraws at time zero;
 * detaching removes the callback and reattaching re-posts it.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

public class LoadingAnimationView extends View implements Choreographer.FrameCallback {
    private static final String TAG = "LoadingAnimationView";
    private Paint paint;
    private int circleColor;
    /**
     * Orbit radius in pixels; initView replaces the constructors' value with 20dp.
     */
    private int CIRCLE_RADIUS;
    private int viewWidth;
    private int viewHeight;
    private int count = 7;
    private int duration = 2400;
    private float maxRadius;
    private float minRadius;
    private float radiusStep;
    private long startTime;
    private Choreographer choreographer;
    private boolean mIsRunning = false;

    public LoadingAnimationView(Context context) {
        super(context);
        circleColor = Color.BLACK;
        CIRCLE_RADIUS = 50;
        initView(context);
    }

    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleColor = Color.BLACK;
        CIRCLE_RADIUS = 50;
        initView(context);
    }

    public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleColor = Color.BLACK;
        CIRCLE_RADIUS = 50;
        initView(context);
    }

    private void initView(Context context) {
        circleColor = ContextCompat.getColor(context, R.color.colorPrimary);
        choreographer = Choreographer.getInstance();
        CIRCLE_RADIUS = DisplayUtil.dip2Pix(context, 20);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Integer division happens before widening. A 60px radius gives dot radii from 12 down to
        // 6 in steps of 1 and an orbit of 48, which keeps the lead dot inside the radius.
        maxRadius = CIRCLE_RADIUS / 5;
        minRadius = CIRCLE_RADIUS / 10;
        radiusStep = (maxRadius - minRadius) / (count - 1);
        int moveLength = CIRCLE_RADIUS - ((int) maxRadius);

        int nowTime = (int) ((System.currentTimeMillis() - startTime) % duration);
        int animationTime = (int) (duration * 0.5f);
        // With 2400ms and 7 dots, each dot turns for 1200ms and dot i starts at i*200ms, so the
        // last dot finishes exactly at the cycle end.
        int startStepLength = (duration - animationTime) / (count - 1);

        float rate;
        int radius;
        int deltaX, deltaY;
        for (int i = 0; i < count; i++) {
            // Clamping parks unstarted and finished dots at rate 0 or 1, which both map to the
            // top, so the dots rest stacked there between turns.
            rate = (float) (nowTime - i * startStepLength) / (float) animationTime;
            if (rate > 1) {
                rate = 1f;
            } else if (rate < 0) {
                rate = 0f;
            }
            radius = (int) (maxRadius - i * radiusStep);
            // Using sin for x and negated cos for y starts each dot at 12 o'clock and, since
            // screen y points down, moves it clockwise.
            deltaX = (int) (moveLength * Math.sin((float) (2 * Math.PI * rate)));
            deltaY = -(int) (moveLength * Math.cos((float) (2 * Math.PI * rate)));
            canvas.drawCircle(deltaX + viewWidth / 2, deltaY + viewHeight / 2, radius, paint);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (mIsRunning) {
            invalidate();
            // A frame callback fires once, so reposting it here is what keeps the loop going.
            choreographer.postFrameCallback(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsRunning) {
            // Removing first keeps only one callback registered.
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        choreographer.removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    /**
     * 开始动画
     */
    public void startAnimation() {
        // Restamping while already running restarts the cycle from the top.
        startTime = System.currentTimeMillis();
        if (!mIsRunning) {
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
            mIsRunning = true;
        }
    }

    /**
     * 结束动画
     */
    public void stopAnimation() {
        if (mIsRunning) {
            choreographer.removeFrameCallback(this);
            mIsRunning = false;
        }
        // A fresh start time makes the final frame show every dot at rest at the top.
        startTime = System.currentTimeMillis();
        invalidate();
    }
}
