/*
 * Draws password-entry dots centred in a row, one per entered character. Before setMaxCount is
 * called, it draws only count filled dots and recentres them as the count changes. After
 * setMaxCount, it draws maxCount fixed slots, with the first count filled and the rest outlined.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

public class LockPasswordView extends View {
    private int circleColor = Color.BLACK;
    private int dotSize;
    private int dotStrokeWidth;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private int count = 0;
    private int maxCount = 6;
    private int horizontal_interval;
    private int showMode = 0;   //0代表显示变化，1代表空心圈不变

    public LockPasswordView(Context context) {
        super(context);
        initView(context);
    }

    public LockPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LockPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        circleColor = ContextCompat.getColor(context, R.color.text_normal_light);
        dotSize = getResources().getDimensionPixelSize(R.dimen.lock_password_dot_size);
        horizontal_interval = DisplayUtil.dip2Pix(getContext(), 30);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        dotStrokeWidth = DisplayUtil.dip2Pix(getContext(), 1);
        paint.setStrokeWidth(dotStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Subtracting the full stroke width keeps an outlined dot's outer edge (radius plus half
        // the stroke) inside dotSize.
        int dotRadius = dotSize / 2 - dotStrokeWidth;
        if (showMode == 0) {
            // Centres the row: with width 300, interval 90 and count 3, left is 60 and the dots
            // sit at 60, 150 and 240. With count 0, nothing is drawn.
            int left = (viewWidth - horizontal_interval * (count - 1)) / 2;
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(left + horizontal_interval * i, viewHeight / 2, dotRadius, paint);
            }
        }else if(showMode == 1){
            int left = (viewWidth - horizontal_interval * (maxCount - 1)) / 2;
            // A count above maxCount adds nothing here; every slot is simply filled.
            for (int i = 0; i < maxCount; i++) {
                if(i < count){
                    // The style is set for each dot because one paint serves both the filled and
                    // the outlined case.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(left + horizontal_interval * i, viewHeight / 2, dotRadius, paint);
                }else{
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(left + horizontal_interval * i, viewHeight / 2, dotRadius, paint);
                }
            }
        }
    }

    public void setCount(int c) {
        count = c;
        invalidate();
    }

    public void setMaxCount(int maxC) {
        maxCount = maxC;
        // Switches to fixed-slot mode for good; no method sets showMode back to 0.
        showMode = 1;
        invalidate();
    }
}
