/*
 * Groups the record rows by day in two passes per layout. getItemOffsets reserves space above a
 * day's first row and below each row that is not the day's last. onDraw then paints the title band
 * and the divider into that space. Both passes look up the bean through adapter.getItem, so a
 * child without a valid position gets no offset and no drawing.
 */
package com.elralio.smarthome.ui.record.all;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * Groups the record rows by day: above the first row of a day it leaves room for a title with the
 * date, and between rows of the same day it draws a thin divider. It reads the day marks that
 * AllDeviceRecordAdapter.setData puts on the records.
 */
public class AllRecordItemDecoration extends RecyclerView.ItemDecoration {

    private final AllDeviceRecordAdapter adapter;
    private final int titleHeight;
    private final int textPadding;
    private final int dividerHeight;
    private final Paint titlePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();

    public AllRecordItemDecoration(Context context, AllDeviceRecordAdapter adapter) {
        this.adapter = adapter;
        titleHeight = DisplayUtil.dip2Pix(context, 36);
        textPadding = DisplayUtil.dip2Pix(context, 16);
        // Half a dip, never under one pixel. If dip2Pix returns 3, then 3 / 2 gives 1; if it
        // returns 1, integer division gives 0 and max lifts it to 1.
        dividerHeight = Math.max(1, DisplayUtil.dip2Pix(context, 1) / 2);
        titlePaint.setColor(ContextCompat.getColor(context, R.color.record_title_bg));
        textPaint.setColor(ContextCompat.getColor(context, R.color.record_title_text));
        textPaint.setTextSize(DisplayUtil.dip2Pix(context, 13));
        dividerPaint.setColor(ContextCompat.getColor(context, R.color.record_divider));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        DeviceRecordBean bean = adapter.getItem(parent.getChildAdapterPosition(view));
        if (bean == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // A row that both starts and ends its day gets the 36 dip title space on top and nothing
        // below.
        outRect.set(0, bean.isShowDate ? titleHeight : 0, 0, bean.isShowBottom ? 0 : dividerHeight);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The band spans the list width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            DeviceRecordBean bean = adapter.getItem(parent.getChildAdapterPosition(child));
            if (bean == null) {
                continue;
            }
            if (bean.isShowDate) {
                int bottom = child.getTop();
                // The band fills exactly the offset reserved above the child.
                int top = bottom - titleHeight;
                c.drawRect(left, top, right, bottom, titlePaint);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Centres the text in the band. With titleHeight 108, fm.top -40 and fm.bottom 10,
                // the baseline sits (108 - 10 + 40) / 2 = 69 pixels below top.
                float baseline = top + (titleHeight - fm.bottom - fm.top) / 2f;
                c.drawText(bean.getDate(), left + textPadding, baseline, textPaint);
            }
            if (!bean.isShowBottom) {
                // Drawn in the dividerHeight gap left below the child, and indented by textPadding
                // on the left.
                c.drawRect(left + textPadding, child.getBottom(), right, child.getBottom() + dividerHeight, dividerPaint);
            }
        }
    }
}
