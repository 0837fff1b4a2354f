/*
 * A tab view built in code: a 24dp icon above an 11sp title, centred in a vertical layout.
 * BottomBar gives each tab its index through setTabPosition when the tab is added. It switches the
 * tab's look through setSelected, which swaps the icon and the title colour together.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * One tab of a BottomBar: an icon over its title. Selected, it shows the selected icon and the
 * title in tab_text_selected; otherwise the normal icon and tab_text_normal.
 */
public class BottomBarTab extends LinearLayout {
    private final ImageView iv_icon;
    private final TextView tv_title;
    private final int selectedIconRes;
    private final int normalIconRes;
    /**
     * Stays -1 until BottomBar.addItem sets the tab's index in the bar.
     */
    private int tabPosition = -1;

    public BottomBarTab(Context context, int selectedIconRes, String title, int normalIconRes) {
        super(context);
        this.selectedIconRes = selectedIconRes;
        this.normalIconRes = normalIconRes;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        int iconSize = DisplayUtil.dip2Pix(context, 24);
        iv_icon = new ImageView(context);
        addView(iv_icon, new LayoutParams(iconSize, iconSize));

        tv_title = new TextView(context);
        tv_title.setText(title);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = DisplayUtil.dip2Pix(context, 2);
        addView(tv_title, titleParams);

        // Called here so a new tab shows the normal icon and colour before any bar selects it.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // The View's own selected state is kept too, so state-aware drawables of this tab follow
        // it.
        super.setSelected(selected);
        iv_icon.setImageResource(selected ? selectedIconRes : normalIconRes);
        tv_title.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.tab_text_selected : R.color.tab_text_normal));
    }

    /**
     * Package-private: only code in this package, such as BottomBar, sets or reads the position.
     */
    void setTabPosition(int position) {
        tabPosition = position;
    }

    int getTabPosition() {
        return tabPosition;
    }
}
