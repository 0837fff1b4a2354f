/*
 * A multi-select grid of day tags, one for each entry in the week_array string resource. Each tag
 * is a fixed-size circular TextView whose background and text colour switch between hollow and
 * solid styles as it is selected or cleared. Callers read and write the selection through getData
 * and setData as a set of integer positions that index into week_array.
 */
package com.elralio.smarthome.ui.automation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class WeekPickerView extends TagFlowLayout {
    private TagAdapter<String> adapter;
    private int viewSize;
    public WeekPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WeekPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeekPickerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        // Up to seven tags may be selected at the same time.
        setMaxSelectCount(7);
        // The margin and tag size are converted from dp to pixels once here. The adapter's views
        // capture both values, so every tag shares them.
        final int margin = DisplayUtil.dip2Pix(context, 12);
        viewSize = DisplayUtil.dip2Pix(context, 52);
        String[] weekArray= getResources().getStringArray(R.array.week_array);
        List<String> dataList = Arrays.asList(weekArray);
        adapter = new TagAdapter<String>(dataList){
            @Override
            public View getView(FlowLayout parent, int position, String str) {
                TextView tv = new TextView(parent.getContext());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setBackgroundResource(R.drawable.shape_circle_btn_bg_hollow);
                tv.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_normal));
                // Width and height are both set to viewSize (52dp), so each tag is square and the
                // circular background drawable stays round.
                tv.setHeight(viewSize);
                tv.setWidth(viewSize);
                tv.setGravity(Gravity.CENTER);
                tv.setText(str);
                FlowLayout.MarginLayoutParams mp = new FlowLayout.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the right and bottom margins are set. Tags are spaced from their next
                // neighbour and the next row, with no gap before the first tag.
                mp.setMargins(0,0,margin,margin);
                tv.setLayoutParams(mp);
                return tv;
            }

            @Override
            public void onSelected(int position, View view) {
                // onSelected and unSelected are the only places the style changes. They keep the
                // solid-with-white-text versus hollow-with-normal-text look in step with the
                // layout's selection state.
                view.setBackgroundResource(R.drawable.shape_circle_btn_bg_solid);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
            }

            @Override
            public void unSelected(int position, View view) {
                view.setBackgroundResource(R.drawable.shape_circle_btn_bg_hollow);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_normal));
            }
        };

        setAdapter(adapter);
    }

    /**
     * Returns the layout's selected positions, for example {0, 2} when the first and third
     * week_array entries are chosen.
     */
    public Set<Integer> getData() {
        return getSelectedList();
    }

    public void setData(Set<Integer> days) {
        // A null set leaves the current selection unchanged. An empty set is passed on to the
        // adapter.
        if (days == null) {
            return;
        }
        adapter.setSelectedList(days);
    }
}
