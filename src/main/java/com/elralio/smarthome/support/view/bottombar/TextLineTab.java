package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * A text tab of a TextLineTabBar: a TextTab that also draws a short line under its text while
 * selected, in the selected colour.
 */
public class TextLineTab extends TextTab {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int lineWidth;
    private final int lineHeight;

    public TextLineTab(Context context, String title) {
        super(context, title);
        lineWidth = DisplayUtil.dip2Pix(context, 16);
        lineHeight = DisplayUtil.dip2Pix(context, 3);
        linePaint.setColor(ContextCompat.getColor(context, R.color.tab_text_selected));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            float left = (getWidth() - lineWidth) / 2f;
            float bottom = getHeight();
            canvas.drawRoundRect(left, bottom - lineHeight, left + lineWidth, bottom,
                    lineHeight / 2f, lineHeight / 2f, linePaint);
        }
    }
}
