/*
 * Draws the image scaled to 95% about the view centre, then draws a white anti-aliased ring 3 dp
 * wide on top of it. The image is drawn inside its own saved layer, so restoreToCount drops the
 * scale matrix before the ring is drawn at full size.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elralio.smarthome.support.util.DisplayUtil;

public class CircleImageView extends AppCompatImageView {
    private Paint paint;
    private Matrix matrix;
    private float lineWidth;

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
        lineWidth = DisplayUtil.dip2Pix(context, 3f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(Color.WHITE);
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // 图片缩小绘制，给外圈描边留出空间
        matrix.reset();
        // The pivot uses integer division, so for odd sizes the centre sits half a pixel left of
        // or above the true centre.
        matrix.postScale(0.95f, 0.95f, getWidth() / 2, getHeight() / 2);
        canvas.setMatrix(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(layer);
        // The radius is the average of the half-width and half-height, minus half the stroke. For
        // example, a 100×100 view with a 9 px stroke gives 200×0.25−4.5 = 45.5. The stroke's outer
        // edge then reaches 50, the view's edge.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() + getHeight()) * 0.25f - lineWidth / 2, paint);
    }
}
