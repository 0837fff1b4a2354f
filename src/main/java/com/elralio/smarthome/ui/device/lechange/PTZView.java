/*
 * Draws a round pan-tilt pad with four arrow triangles and turns touches into press and release
 * calls on a listener. Each down and move point goes to calculateDirection, which picks a sector,
 * stores it in mDirection, repaints and reports a press. Up or cancel reports the release of the
 * current sector and clears it. onDraw colours the triangle matching mDirection and stores the
 * view size that calculateDirection measures from, so touches rely on one draw having happened.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

public class PTZView extends View implements Choreographer.FrameCallback {
    private int viewWidth;
    private int viewHeight;
    private int bgColor = 0xFF6D6D6D;
    private int nomalColor = 0xFFD8D8D8;
    private int selectedColor = 0xFF64ACFE;
    private Paint paint;
    private int duration = 600; // 动画间隔
    private Choreographer choreographer;
    private long startTime;
    private boolean mIsRunning = false;
    private Path trianglePath = new Path();
    /**
     * The numbering follows the draw loop in onDraw, and -1 means no sector is held, so no
     * triangle is highlighted.
     */
    private int mDirection = -1; // 0：右；1：下；2：左；3：上；
    private int status = 0; // 0: normal; 1: pressed

    private PanTiltViewListener listener;

    public PTZView(Context context) {
        super(context);
        initView(context);
    }

    public PTZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PTZView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setListener(PanTiltViewListener listener) {
        this.listener = listener;
    }

    private void initView(Context context) {
        choreographer = Choreographer.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();

        paint.setColor(bgColor);
        float c_x = viewWidth / 2;
        float c_y = viewHeight / 2;
        // Radius comes from the height alone, so the circle touches the top edge at y = 0, which
        // the triangle coordinates below rely on.
        float radius = viewHeight / 2;
        canvas.drawCircle(c_x, c_y, radius, paint);
        paint.setColor(nomalColor);
        canvas.drawCircle(c_x, c_y, radius / 2, paint);

        // 绘制四个小三角
        float length = (radius - radius / 2) / 2.3f; // 小三角边长
        // For a 200 px tall view: radius 100, inner radius 50, side 50 / 2.3 ≈ 21.7 and gap (50 −
        // 21.7) / 2 ≈ 14.1, so the triangle spans y 14.1 to 35.8, inside the ring above the inner
        // disc.
        float distance = (radius - radius / 2 - length) / 2.0f; // 小三角到外圆顶部的距离
        trianglePath.reset();
        trianglePath.moveTo(c_x, distance);
        trianglePath.lineTo(c_x - length, distance + length);
        trianglePath.lineTo(c_x + length, distance + length);
        trianglePath.close();

        canvas.save();
        // Rotations accumulate and come before each draw, so pass i lands at (i + 1) × 90 degrees
        // clockwise: 0 right, 1 down, 2 left, 3 up after a full turn, matching mDirection.
        for (int i = 0; i < 4; i++) {
            canvas.rotate(90f, c_x, c_y);
            if (mDirection == i) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(nomalColor);
            }
            canvas.drawPath(trianglePath, paint);
        }
        canvas.restore();

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                status = 1;
                calculateDirection(event);
                break;
            case MotionEvent.ACTION_MOVE:
                calculateDirection(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Release goes only to the sector held at the end of the gesture, then the repaint
            // shows no highlight.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (mDirection == 0) {
                        listener.onRight(false);
                    } else if (mDirection == 1) {
                        listener.onDown(false);
                    } else if (mDirection == 2) {
                        listener.onLeft(false);
                    } else if (mDirection == 3) {
                        listener.onUp(false);
                    }
                }
                status = 0;
                mDirection = -1;
                invalidate();
                break;

        }
        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    private void calculateDirection(MotionEvent event) {
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;

        int direction;
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        // The larger offset wins, a tie goes sideways and x = 0 counts as right; a touch 30 px
        // right and 50 px above centre gives x = 30, y = -50, so direction 3.
        if (x < 0) {
            if (Math.abs(x) < Math.abs(y)) {
                if (y < 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else {
                direction = 2;
            }
        } else {
            if (Math.abs(x) < Math.abs(y)) {
                if (y < 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else {
                direction = 0;
            }
        }
        // A press is reported only on a change of sector, so moves inside one sector send nothing.
        if (mDirection != direction) {
            mDirection = direction;
            invalidate();
            if (listener != null) {
                if (mDirection == 0) {
                    listener.onRight(true);
                } else if (mDirection == 1) {
                    listener.onDown(true);
                } else if (mDirection == 2) {
                    listener.onLeft(true);
                } else if (mDirection == 3) {
                    listener.onUp(true);
                }
            }
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Re-posting from inside the callback repaints once per frame until stopAnimation clears
        // mIsRunning.
        if (mIsRunning) {
            invalidate();
            choreographer.postFrameCallback(this);
        }
    }

    public void startAnimation() {
        startTime = System.currentTimeMillis();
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
        startTime = System.currentTimeMillis();
        invalidate();
    }

    public interface PanTiltViewListener {
        void onUp(boolean pressed);

        void onDown(boolean pressed);

        void onLeft(boolean pressed);

        void onRight(boolean pressed);
    }
}
