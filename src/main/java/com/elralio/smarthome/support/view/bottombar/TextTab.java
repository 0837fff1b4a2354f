/*
 * A centred 15sp text view that resets its colour on every setSelected call, including the
 * setSelected(false) in the constructor, and carries the index its bar gives it.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;

/**
 * One text tab of a TextTabBar. Its colour follows the selected state: tab_text_selected when
 * selected, tab_text_normal otherwise.
 */
public class TextTab extends AppCompatTextView {
    /**
     * Stays -1 until TextTabBar.addItem sets it; the bar's click handler reads it back to tell
     * which tab was tapped.
     */
    private int tabPosition = -1;

    public TextTab(Context context, String title) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setTextSize(15);
        setSelected(false);
    }

    /**
     * Overriding setSelected keeps colour and state in step wherever the selection changes.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.tab_text_selected : R.color.tab_text_normal));
    }

    void setTabPosition(int position) {
        tabPosition = position;
    }

    int getTabPosition() {
        return tabPosition;
    }
}
