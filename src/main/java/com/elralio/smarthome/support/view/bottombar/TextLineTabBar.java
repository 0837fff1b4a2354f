package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextTabBar of TextLineTabs (the home page's scene, timing and trigger tabs): the same
 * selection and listener (TextLineTabBar.OnTabSelectedListener is TextTabBar's), the selected tab
 * underlined.
 */
public class TextLineTabBar extends TextTabBar {

    public TextLineTabBar(Context context) {
        super(context);
    }

    public TextLineTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextLineTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextLineTabBar addItem(TextLineTab tab) {
        super.addItem(tab);
        return this;
    }
}
