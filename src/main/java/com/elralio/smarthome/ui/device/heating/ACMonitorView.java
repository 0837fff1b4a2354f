/*
 * Draws a ring painted with a sweep gradient that turns once per duration around a solid inner
 * circle. startAnimation registers the view with the Choreographer, and doFrame then invalidates
 * and re-posts itself each frame while mIsRunning holds. onDraw derives the rotation angle from
 * the time since startTime. stopAnimation removes the callback and resets startTime, so the ring
 * is drawn at angle zero. The shader is rebuilt in onDraw after setGradientColors clears it, and
 * again in onSizeChanged.
 */
package com.elralio.smarthome.ui.device.heating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * @desc: 仪表监视器
 */
public class ACMonitorView extends View implements Choreographer.FrameCallback {

    /**
     * Null means the next onDraw builds a new gradient around the current center from colors.
     */
    private SweepGradient shader;
    private Paint paint;
    private int viewWidth, viewHeight;
    /**
     * Ring stroke width from DisplayUtil.dip2Pix with 10f; it also sets how far the ring and the
     * inner circle are inset.
     */
    private int line_width;
    private int circleColor = 0xFFFFBD7A;    // 中间圆的颜色

    private int duration = 2000;  // 动画周期2s
    /**
     * Time origin for the rotation; startAnimation and stopAnimation reset it so the turn restarts
     * at 0 degrees.
     */
    private long startTime;
    private Choreographer choreographer;
    private boolean mIsRunning = false;

    private int colors[] = {0x20FAD961,0xFFF76B1C};

    private final RectF rectBlackBg = new RectF();

    public ACMonitorView(Context context) {
        super(context);
        initView(context);
    }

    public ACMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ACMonitorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setColor(int color) {
        this.circleColor = color;
        postInvalidate();
    }

    public void setGradientColors(int[] colors) {
        this.colors = colors;
        // Clearing the shader makes onDraw build a new SweepGradient with these colors on the next
        // draw.
        shader = null;
        postInvalidate();
    }

    private void initView(Context ctx) {
        startTime = System.currentTimeMillis();
        choreographer = Choreographer.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        line_width = DisplayUtil.dip2Pix(getContext(), 10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        int min = Math.min(viewWidth, viewHeight);
        // 计算绘图进度  period 2s
        long time = System.currentTimeMillis();
        // The elapsed time modulo the period is the position within one turn: 2500 ms elapsed
        // gives 500, so progress is 0.25 and the ring turns 90 degrees.
        long count = (time - startTime) % duration;
        float progress =  (float)((int)count) / duration;
        int centerX = viewWidth >> 1;
        int centerY = viewHeight >> 1;
        int radius = min >> 1;
        int mid= (int)line_width >> 1;
        // Inset by half the stroke so the stroke, centered on this oval, stays inside the square
        // of side min; with min 200 and a 30 px stroke, it covers radius 70 to 100.
        rectBlackBg.set(centerX - radius + mid, centerY - radius + mid,
                centerX + radius - mid, centerY + radius - mid);
        // These are set again on every draw because the inner-circle pass below leaves the paint
        // in FILL with no shader.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line_width);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        if (shader == null) {
            shader = new SweepGradient(centerX, centerY, colors, null);
        }
        paint.setShader(shader);
        // 按进度旋转渐变圆环
        canvas.save();
        canvas.rotate(360*progress, centerX, centerY);
        canvas.drawArc(rectBlackBg, 0, 360, false, paint);
        canvas.restore();
        paint.setColor(circleColor);
        //画中间真圆
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // The ring's inner edge lies at radius minus line_width, so the extra 1 px overlaps the
        // ring and leaves no gap.
        canvas.drawCircle(centerX, centerY, radius - line_width + 1, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shader = new SweepGradient(w>>1, h>>1, colors, null);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (mIsRunning) {
            invalidate();
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * 开始动画
     */
    public void startAnimation() {
        startTime = System.currentTimeMillis();
        if (!mIsRunning) {
            // Removing the callback first keeps only one callback queued.
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
            mIsRunning = true;
        }
    }

    //停止绘制
    public void stopAnimation() {
        if (mIsRunning) {
            choreographer.removeFrameCallback(this);
            mIsRunning = false;
        }
        // Because startTime is now, the invalidate below draws progress 0.
        startTime = System.currentTimeMillis();
        invalidate();
    }
}
