/*
 * Draws a hue-and-saturation wheel and maps touches back to HSV. onSizeChanged sets the centre and
 * radius and builds the wheel shader from them. onDraw paints the wheel and places the marker from
 * the shared hsv array. pick writes that array from a touch position. The wheel and marker need a
 * size before they can be drawn, and the listener is told only on ACTION_UP. setSelectedColor
 * updates the marker without notifying the listener.
 */
package com.elralio.smarthome.ui.device.dimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round colour wheel: the angle is the hue (0 at the right, growing clockwise), the distance from
 * the centre the saturation (white in the middle), the value is always full. A ring marks the
 * selected colour. When the finger lifts, the picked colour goes to the OnColorChangedListener as
 * HSV.
 */
public class CircularColorPicker extends View {

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the current selection as hue 0–360, saturation 0–1 and value. The value is set back to
     * 1 on every write.
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};
    private float centerX;
    private float centerY;
    private float radius;
    private OnColorChangedListener onColorChangedListener;

    public CircularColorPicker(Context context) {
        this(context, null);
    }

    public CircularColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths and sizes are in dp. On a density of 3, this gives a 9px ring.
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.onColorChangedListener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation; the listener is not called.
     */
    public void setSelectedColor(int color) {
        // OR-ing in the alpha byte makes the colour opaque, so 0x00FF0000 still reads as red with
        // hue 0 and saturation 1.
        Color.colorToHSV(color | 0xFF000000, hsv);
        // Brightness is dropped. A grey such as 0xFF808080 has saturation 0, so its marker sits at
        // the centre.
        hsv[2] = 1f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float markerRadius = 10 * getResources().getDisplayMetrics().density;
        centerX = w / 2f;
        centerY = h / 2f;
        // The wheel is inset by a 10dp margin so the 8dp marker ring and its stroke stay inside
        // the view. The minimum of 1 keeps pick from dividing by zero on a tiny view.
        radius = Math.max(1f, Math.min(w, h) / 2f - markerRadius);
        // Seven stops at hues 0, 60, … 360. Because 360 % 360 is 0, the first and last stops are
        // both red, which closes the sweep without a seam.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 60) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(centerX, centerY, hues, null);
        // The radial gradient goes from opaque white at the centre to transparent at the rim. Laid
        // over the sweep, it shows saturation rising from 0 in the middle to 1 at the edge.
        Shader radial = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        // In screen coordinates y grows downward, so increasing the angle moves the marker
        // clockwise. Hue 90 puts the marker straight below the centre.
        double angle = Math.toRadians(hsv[0]);
        float distance = hsv[1] * radius;
        float x = centerX + (float) (Math.cos(angle) * distance);
        float y = centerY + (float) (Math.sin(angle) * distance);
        canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // There is no break, so DOWN falls through to MOVE. The first touch therefore picks a
            // colour straight away.
            case MotionEvent.ACTION_DOWN:
                // This stops a scrolling parent from taking over the drag while the finger is on
                // the wheel. It is released again on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onColorChangedListener != null) {
                    // The listener gets a copy, so it cannot change the picker's own array.
                    onColorChangedListener.onColorChanged(new float[]{hsv[0], hsv[1], hsv[2]});
                }
                return true;
            // A cancelled gesture keeps the marker wherever the last move left it and does not
            // notify the listener.
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        // atan2 returns an angle from −180 to 180. A touch straight above the centre (dx 0, dy −r)
        // gives −90, which the next step turns into 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360f;
        }
        hsv[0] = hue;
        // A touch outside the wheel is clamped to full saturation, so dragging past the rim keeps
        // the marker on the edge.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        hsv[2] = 1f;
        invalidate();
    }

    public interface OnColorChangedListener {
        void onColorChanged(float[] hsv);
    }
}
