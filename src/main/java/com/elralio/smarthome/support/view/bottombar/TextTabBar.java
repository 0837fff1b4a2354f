/*
 * Keeps the list of tabs and the index of the selected one. addItem stamps each tab with its place
 * in the list, wires its click handler and adds it with weight 1. The handler keeps
 * currentPosition and the tabs' selected flags in step before it calls the listener. Tabs are only
 * ever added, never removed, so a stored index always stays valid for tabs.get.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of text tabs of equal width. The first tab added starts selected. A tap on another tab
 * selects it and reports it with the tab it replaces; a tap on the selected tab reports a
 * reselect.
 */
public class TextTabBar extends LinearLayout {
    private final List<TextTab> tabs = new ArrayList<>();
    /**
     * Starts at 0, so the first tab added becomes the selected one; while the bar is empty no tab
     * is selected.
     */
    private int currentPosition = 0;
    private OnTabSelectedListener listener;

    public TextTabBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TextTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TextTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public TextTabBar addItem(final TextTab tab) {
        // The index is the list size before the add: the first tab gets 0, the second 1.
        tab.setTabPosition(tabs.size());
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = tab.getTabPosition();
                if (position == currentPosition) {
                    if (listener != null) {
                        listener.onTabReselected(position);
                    }
                    return;
                }
                // Order: the state changes, the old tab is cleared, the new tab is set, then the
                // listener is called. Example: tapping tab 2 while tab 0 is current calls
                // onTabSelected(2, 0), then onTabUnselected(0).
                int prePosition = currentPosition;
                currentPosition = position;
                tabs.get(prePosition).setSelected(false);
                tab.setSelected(true);
                if (listener != null) {
                    listener.onTabSelected(position, prePosition);
                    listener.onTabUnselected(prePosition);
                }
            }
        });
        // Only the tab whose index equals currentPosition starts selected; with currentPosition at
        // 0 that is the first one.
        tab.setSelected(tabs.size() == currentPosition);
        tabs.add(tab);
        // A width of 0 with weight 1 shares the bar's width evenly among the tabs.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return this;
    }

    /**
     * A null listener is allowed; taps then only change the selection.
     */
    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        listener = onTabSelectedListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index, int preIndex);

        void onTabUnselected(int index);

        void onTabReselected(int index);
    }
}
