package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * An image view whose picture is cut to a shape, ringed by a border, and darkened while it is
 * pressed (hovered). Subclasses give the shape in buildBoundPath and the border's line in
 * buildBorderPath; by default both are the view's rectangle. The paths are rebuilt whenever the
 * size changes.
 */
public class HoverImageView extends AppCompatImageView {

    private final Path boundPath = new Path();
    private final Path borderPath = new Path();
    private Paint borderPaint;
    private Paint hoverPaint;
    private float borderWidth;

    public HoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HoverImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        borderWidth = DisplayUtil.dip2Pix(context, 2f);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.WHITE);
        hoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverPaint.setStyle(Paint.Style.FILL);
        hoverPaint.setColor(0x33000000);
    }

    /**
     * The width of the border line, in pixels.
     */
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * The shape the picture is cut to. The default is the whole view.
     */
    public void buildBoundPath(Path path) {
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
    }

    /**
     * The line the border is stroked along. The default is the view's rectangle inset by half the
     * border width, so the stroke stays inside the view.
     */
    public void buildBorderPath(Path path) {
        path.reset();
        float half = borderWidth * 0.5f;
        path.addRect(half, half, getWidth() - half, getHeight() - half, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildBoundPath(boundPath);
        buildBorderPath(borderPath);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(boundPath);
        super.onDraw(canvas);
        if (isPressed()) {
            canvas.drawPath(boundPath, hoverPaint);
        }
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The pressed state changes the hover shade.
        invalidate();
    }
}
