/*
 * Draws a 3x3 grid of dots and turns a finger drag across them into an ordered list of cell
 * indices 0 to 8, counted row by row. Touch events go through selectCell, which records each hit
 * both in the selected flags and in the password list. onDraw recomputes the grid geometry from
 * the current size on every draw, then paints the dots, the lines between consecutive picks and a
 * trailing line to the finger. On release the input is locked and the listener receives the list.
 * The next touch either resets the view or is ignored, depending on touchToReset, while setStatus
 * recolors the pattern.
 */
package com.elralio.smarthome.support.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 九宫格图案解锁控件
 */
public class GesturePasswordView extends View {

    /**
     * Indexed y*3+x, row-major, the same indices stored in password; both must be cleared
     * together, as reset does.
     */
    private final boolean[] selected = new boolean[9];//记录已选中项
    private final ArrayList<Integer> password = new ArrayList<>();//记录已选中项索引

    /**
     * Last finger position in view coordinates; it is set to 0 after a dot is hit or on release,
     * and onDraw reads 0 as meaning there is no trailing line.
     */
    private float touchX, touchY;
    /**
     * Computed in onDraw, so selectCell uses the values from the previous draw; before the first
     * draw all are 0 and only a touch at exactly the origin would hit.
     */
    private float cellRadius, cellGap, dotRadius;

    private Paint paint;
    private PasswordInputListener listener;

    /**
     * Line width in pixels for 3dp, converted once in init.
     */
    private int strokeWidth;

    private int status = 0;//0:正常，1:错误，其他:无颜色
    private boolean touching = false;//用于判断“点”还是“线+点”的显示
    /**
     * True while new input is accepted; false after a completed pattern until reset runs.
     */
    private boolean resetState = true;//重置指示
    private boolean touchToReset = true;//已输入密码后，再次触摸时是否自动重置

    public GesturePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Squared distance, compared against the squared dot radius so no square root is needed.
     */
    private float distanceSquared(float x1, float y1, float x2, float y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = DisplayUtil.dip2Pix(context, 3.0F);
    }

    /**
     * Hit test: only the inner dot radius counts, not the larger cell circle. Example: with
     * cellRadius 100 the dot radius is about 36.7, so a touch 40 px from a center misses.
     */
    private void selectCell(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                // The first center sits one radius in from the edge, and each further column or
                // row adds one cell diameter plus one gap.
                float centerX = cellRadius + (cellRadius * 2 + cellGap) * x;
                float centerY = cellRadius + (cellRadius * 2 + cellGap) * y;
                float d = distanceSquared(centerX, centerY, touchX, touchY);

                if (d <= dotRadius * dotRadius) {
                    int index = y * 3 + x;
                    // Clearing the touch point on a hit hides the trailing line until the next
                    // move event supplies a new position.
                    touchX = touchY = 0;
                    // Skips a cell equal to the last pick, so resting on a dot while moving adds
                    // it only once; an earlier, non-consecutive cell can still be appended again.
                    if (password.size() != 0 && password.get(password.size() - 1) == index)
                        return;
                    selected[index] = true;
                    password.add(index);
                    return;
                }
            }
        }
    }

    public void reset() {
        // 清除已输入的图案并恢复初始状态
        touching = false;
        resetState = true;
        password.clear();
        Arrays.fill(selected, false);
        status = 0;
        invalidate();
    }

    /**
     * Returns the live list, not a copy; reset clears it in place, which also happens on the next
     * touch when touchToReset is true.
     */
    public ArrayList<Integer> getPassword() {
        return password;
    }

    /**
     * Joins the indices as digits, e.g. picks 0, 4, 8 give "048"; each index is one digit because
     * indices run from 0 to 8.
     */
    public String getPasswordString() {
        StringBuilder sb = new StringBuilder();
        for (Integer inter : password) {
            sb.append(inter);
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // 根据当前控件大小，计算布局参数
        float size = Math.min(getWidth(), getHeight());
        // Three cell diameters take 0.7377 of the shorter side, and the rest is split into two
        // gaps, so the grid fills that side from the top-left corner. Example: size 300 gives
        // cellRadius about 36.9, cellGap about 39.3 and dotRadius about 13.5.
        cellRadius = size * 0.7377f / 3.0f / 2.0f;
        cellGap = (size - cellRadius * 6) / 2;
        dotRadius = cellRadius * 0.3667f;

        // 控件状态，0：正常，1：错误
        int mainColor;
        if (status == 0) {
            mainColor = 0xFF728DFF;
        } else if (status == 1) {
            mainColor = 0xFFFF0000;
        } else {
            // Color 0 is fully transparent, so lines and selected dots vanish; subColor below then
            // becomes black at alpha 32.
            mainColor = 0;
        }
        // Same color at alpha 32 of 255, used for the halo drawn around selected dots.
        int subColor = ColorUtils.setAlphaComponent(mainColor, 32);

        // 画所有点
        paint.setStyle(Paint.Style.FILL);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                float centerX = cellRadius + (cellRadius * 2 + cellGap) * x;
                float centerY = cellRadius + (cellRadius * 2 + cellGap) * y;

                if (selected[y * 3 + x]) {
                    paint.setColor(subColor);
                    canvas.drawCircle(centerX, centerY, cellRadius, paint);
                    paint.setColor(mainColor);
                } else {
                    paint.setColor(0xFFD8D8D8);
                }
                canvas.drawCircle(centerX, centerY, dotRadius, paint);
            }
        }

        // 画所有的线段
        if (password.size() > 1) {
            paint.setColor(mainColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            // One segment per consecutive pair of picks; index % 3 gives the column and index / 3
            // the row, e.g. index 5 is column 2, row 1.
            for (int i = 1; i < password.size(); i++) {
                int startIndex = password.get(i - 1);
                int stopIndex = password.get(i);
                float startX = cellRadius + (cellRadius * 2 + cellGap) * (startIndex % 3);
                float startY = cellRadius + (cellRadius * 2 + cellGap) * (startIndex / 3);
                float stopX = cellRadius + (cellRadius * 2 + cellGap) * (stopIndex % 3);
                float stopY = cellRadius + (cellRadius * 2 + cellGap) * (stopIndex / 3);
                canvas.drawLine(startX, startY, stopX, stopY, paint);
            }
        }

        // 画手指到最后一个点之间的线段
        if (password.size() > 0 && touching && touchX > 0 && touchY > 0) {
            paint.setColor(mainColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            int startIndex = password.get(password.size() - 1);
            float startX = cellRadius + (cellRadius * 2 + cellGap) * (startIndex % 3);
            float startY = cellRadius + (cellRadius * 2 + cellGap) * (startIndex / 3);
            canvas.drawLine(startX, startY, touchX, touchY, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a finished pattern, with touchToReset false every event is consumed and ignored
        // until reset is called from outside. Otherwise the first event clears the old pattern and
        // is then handled normally.
        if (!resetState) {
            if (!touchToReset) //密码输入完毕，后续操作无效
                return true;
            else //完毕，但允许重置
                reset();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The hit test runs before onStart, so the list may already hold the touched cell
                // when the listener is called.
                selectCell(event);
                if (listener != null) {
                    listener.onStart();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                selectCell(event);
                invalidate();
                // Returns early after its own invalidate, skipping the second invalidate below.
                return true;

            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP, so an interrupted gesture is still reported as complete
            // if any cell was hit.
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                touchX = touchY = 0;
                // A release with no cell hit leaves resetState true, so no callback fires and the
                // next touch starts fresh.
                if (password.size() > 0) {
                    resetState = false;
                    if (listener != null)
                        listener.onComplete(password);
                }
                break;

            default:
                break;
        }
        invalidate();
        return true;
    }

    public void setOnPasswordInputListener(PasswordInputListener listener) {
        this.listener = listener;
    }

    /**
     * 0 is normal, 1 is error and any other value is transparent; the picks are kept, so a caller
     * can show the entered pattern in the error color.
     */
    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    /**
     * Decides whether a touch after completion restarts input or is ignored; it defaults to true.
     */
    public void setTouchToReset(boolean touchToReset) {
        this.touchToReset = touchToReset;
    }

    /**
     * onComplete receives the view's live list, which a later reset clears.
     */
    public interface PasswordInputListener {
        void onStart();

        void onComplete(ArrayList<Integer> password);
    }
}
