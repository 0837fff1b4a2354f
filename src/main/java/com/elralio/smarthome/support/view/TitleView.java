/*
 * A title bar that inflates view_title into itself and offers chainable setters, each returning
 * this, for the title, two left icons and a right slot. The right slot holds either an icon or
 * text, and each right overload hides the other view. enableBack reuses the first left icon for a
 * back arrow that finishes an Activity or pops a fragment, so it and left overwrite each other and
 * the later call wins. setDarkMode switches between a transparent bar with white text and a white
 * bar with title-coloured text.
 */
package com.elralio.smarthome.support.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;

public class TitleView extends FrameLayout {
    private TextView tv_title, tv_right;
    private ImageView iv_left;
    private ImageView iv_right;
    private ImageView iv_left2;

    public TitleView(Context context) {
        super(context);
        initView(context);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout's views directly, so the
        // findViewById calls below can resolve them.
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
        tv_title = findViewById(R.id.tv_title);
        tv_right = findViewById(R.id.tv_right);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        iv_left2 = findViewById(R.id.iv_left2);
        setBackgroundResource(R.color.white);
    }

    public TitleView title(String title) {
        // A null title leaves the current text unchanged.
        if (title != null) {
            tv_title.setText(title);
        }
        return this;
    }

    /**
     * These setters only ever show their view; no method in this class hides a left icon again.
     */
    public TitleView left(int resId, OnClickListener onClickListener) {
        iv_left.setVisibility(VISIBLE);
        iv_left.setImageResource(resId);
        iv_left.setOnClickListener(onClickListener);
        return this;
    }

    public TitleView left2(int resId, OnClickListener onClickListener) {
        iv_left2.setVisibility(VISIBLE);
        iv_left2.setImageResource(resId);
        iv_left2.setOnClickListener(onClickListener);
        return this;
    }

    public TitleView right(int resId, OnClickListener onClickListener) {
        tv_right.setVisibility(GONE);
        iv_right.setVisibility(VISIBLE);
        iv_right.setImageResource(resId);
        iv_right.setOnClickListener(onClickListener);
        return this;
    }

    public TitleView right(String text, OnClickListener onClickListener) {
        iv_right.setVisibility(GONE);
        tv_right.setVisibility(VISIBLE);
        tv_right.setText(text);
        tv_right.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Returns the view itself, so callers can change what the setters do not cover.
     */
    public ImageView getRightImage() {
        return iv_right;
    }

    public TextView getRightText() {
        return tv_right;
    }

    /**
     * Overwrites any icon and listener set through left.
     */
    public TitleView enableBack(final Activity activity) {
        iv_left.setVisibility(VISIBLE);
        iv_left.setImageResource(R.mipmap.icon_back);
        iv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return this;
    }

    public TitleView enableBack(final BaseSupportFragment baseSupportFragment) {
        iv_left.setVisibility(VISIBLE);
        iv_left.setImageResource(R.mipmap.icon_back);
        iv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                baseSupportFragment.pop();
            }
        });
        return this;
    }

    /**
     * Only the title and right-text colours change; the icons keep their images. The colours are
     * resolved through the application context.
     */
    public TitleView setDarkMode(boolean darkMode) {
        if (darkMode) {
            setBackgroundResource(R.color.transparent);
            tv_title.setTextColor(ContextCompat.getColor(MainApplication.getApplication(), R.color.white));
            tv_right.setTextColor(ContextCompat.getColor(MainApplication.getApplication(), R.color.white));
        } else {
            setBackgroundResource(R.color.white);
            tv_title.setTextColor(ContextCompat.getColor(MainApplication.getApplication(), R.color.text_title));
            tv_right.setTextColor(ContextCompat.getColor(MainApplication.getApplication(), R.color.text_title));
        }
        return this;
    }
}
