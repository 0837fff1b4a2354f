/*
 * Gives HoverImageView a circular shape: one path bounds the image, and a second, slightly smaller
 * circle serves as the border.
 */
package com.elralio.smarthome.ui.device.music.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.elralio.smarthome.support.view.HoverImageView;

/**
 * 圆形Image View
 */
public class CircleImageView extends HoverImageView {

    private float lineWidth;    // 线的宽度
    private Paint paint;
    private Matrix matrix;

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    public void buildBoundPath(Path path) {
        path.reset();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // The circle is centred in the view, and its radius is half the shorter side. For example,
        // a 200×120 view gives centre (100, 60) and radius 60.
        path.addCircle(viewWidth * 0.5f, viewHeight * 0.5f, Math.min(viewWidth, viewHeight) * 0.5f, Path.Direction.CW);
    }

    @Override
    public void buildBorderPath(Path path) {
        path.reset();
        float borderWidth = getBorderWidth();
        float halfBorderWidth = borderWidth * 0.5f;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // The radius is cut by half the border width, so a stroke of that width centred on this
        // path ends at the bound circle. With a border of 4 on a 200×120 view, the radius is 58.
        path.addCircle(viewWidth * 0.5f, viewHeight * 0.5f, Math.min(viewWidth, viewHeight) * 0.5f - halfBorderWidth, Path.Direction.CW);
    }
}
