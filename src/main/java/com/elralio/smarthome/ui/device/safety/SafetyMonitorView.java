/*
 * Draws a dashed ring with two filled dots at opposite ends of a diameter that turn once around it
 * every duration milliseconds, driven by Choreographer frame callbacks. startAnimation registers
 * the view for the next frame, and each doFrame invalidates it and registers again while
 * mIsRunning is set. onDraw works out the rotation from the time elapsed since startTime, so the
 * speed does not depend on the frame rate. stopAnimation ends the chain and resets startTime.
 * setColor changes the color used by both the ring and the dots.
 */
package com.elralio.smarthome.ui.device.safety;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import com.elralio.smarthome.support.util.DisplayUtil;

public class SafetyMonitorView extends View implements Choreographer.FrameCallback {

    private int viewWidth;
    private int viewHeight;
    /**
     * Ring radius, recomputed in each onDraw as half the smaller side minus dot_r so the dots,
     * centred on the ring, stay inside the view; a 200x300 px view with dot_r 10 gives 90.
     */
    private int circle_r;
    private int dot_r;
    private int line_width;
    private Paint paint;
    private Choreographer choreographer;
    private int circleColor = 0xFF52D279;
    /**
     * Dashes of dot_r length with equal gaps, applied only while stroking the ring and removed
     * again before the dots are filled.
     */
    private DashPathEffect dashPathEffect;

    /**
     * Time in milliseconds for one full turn; onDraw takes the elapsed time modulo this value.
     */
    private int duration = 2000;
    /**
     * Zero point of the rotation; startAnimation and stopAnimation reset it so the dots start
     * again at angle zero.
     */
    private long startTime;
    private boolean mIsRunning = false;

    public SafetyMonitorView(Context context) {
        super(context);
        initView(context);
    }

    public SafetyMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SafetyMonitorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setColor(int color) {
        circleColor = color;
        // onDraw reapplies circleColor to the paint on every frame, so the ring and both dots
        // change together; postInvalidate can also be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    private void initView(Context context) {
        startTime = System.currentTimeMillis();
        choreographer = Choreographer.getInstance();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);

        // dot_r sets the dot size and the dash and gap length, and it also reduces the ring radius
        // in onDraw.
        dot_r = DisplayUtil.dip2Pix(getContext(), 5);
        line_width = DisplayUtil.dip2Pix(getContext(), 1);
        dashPathEffect = new DashPathEffect(new float[]{dot_r, dot_r}, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // For example, 2500 ms after startTime gives 500 and a percent of 0.25, which is a 90
        // degree turn: the first dot sits straight below the centre because canvas y grows
        // downward, and the second dot is straight above it.
        long time_from_start = (System.currentTimeMillis() - startTime) % duration;
        float percent = (float) (int) time_from_start / duration;

        circle_r = Math.min(viewWidth, viewHeight) / 2 - dot_r;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(circleColor);
        paint.setStrokeWidth(line_width);
        paint.setPathEffect(dashPathEffect);
        canvas.drawCircle(viewWidth >> 1, viewHeight >> 1, circle_r, paint);

        paint.setAlpha(255);
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);

        // two dots on opposite sides of the circle, rotating once per duration
        float start_angle = 0;
        float sweep_angle = start_angle + percent * 360;
        // 0.017453 is pi/180 and converts degrees to radians for Math.cos and Math.sin.
        canvas.drawCircle((viewWidth >> 1) + (float) (circle_r * Math.cos(sweep_angle * 0.017453f)),
                (viewHeight >> 1) + (float) (circle_r * Math.sin(sweep_angle * 0.017453f)),
                dot_r, paint);
        sweep_angle += 180;
        canvas.drawCircle((viewWidth >> 1) + (float) (circle_r * Math.cos(sweep_angle * 0.017453f)),
                (viewHeight >> 1) + (float) (circle_r * Math.sin(sweep_angle * 0.017453f)),
                dot_r, paint);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Each callback serves a single frame and must register again to get the next one; once
        // mIsRunning is cleared the chain stops.
        if (mIsRunning) {
            invalidate();
            choreographer.postFrameCallback(this);
        }
    }

    public void startAnimation() {
        // The phase is reset even when the animation is already running, so calling this again
        // restarts the turn.
        startTime = System.currentTimeMillis();
        if (!mIsRunning) {
            // Removing the callback first keeps the view from being registered twice.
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
        // The reset and redraw make a stopped view show its dots at angle zero.
        startTime = System.currentTimeMillis();
        invalidate();
    }

}
