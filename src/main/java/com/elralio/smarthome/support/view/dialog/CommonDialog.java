/*
 * Builds a centered, dimmed modal dialog from a fixed layout that the back key cannot cancel, and
 * configures it through chained setters that each return the same instance. The constructor
 * inflates the layout and caches its views, so every setter works on those cached views. Each
 * resource-id overload resolves its string through the host activity and hands off to the String
 * version. The button setters reveal the button bar, and they show the separator between the
 * buttons only once both buttons are visible, so whichever button is set second turns it on.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;

public class CommonDialog extends Dialog {
    /**
     * Used as the inflation context and for resolving strings and colors, so it must stay valid
     * while the dialog is configured.
     */
    private final Activity activity;

    private TextView tv_dialog_title;
    private TextView tv_dialog_content;
    private TextView btn_dialog_negative;
    private TextView btn_dialog_active;
    private View line_title;
    private View line_content;
    private View layout_dialog_button;
    private View line_button;

    public CommonDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        // Passing false makes the dialog non-cancelable; it closes only when a button listener or
        // a caller dismisses it.
        initDialog(false);
    }

    private void initDialog(boolean isCancle) {
        // The content view is set first so the view fields are filled before any setter can run.
        setContentView(initContentView());

        // The attributes object is changed in place before the dialog is shown.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;//设置暗淡程度为0-1，0表示完全不暗，1表示全暗
        layoutParams.gravity = Gravity.CENTER;

        setCancelable(isCancle);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_common, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        tv_dialog_content = view.findViewById(R.id.tv_dialog_content);
        btn_dialog_negative = view.findViewById(R.id.btn_dialog_negative);
        btn_dialog_active = view.findViewById(R.id.btn_dialog_active);
        line_title = view.findViewById(R.id.line_title);
        line_content = view.findViewById(R.id.line_content);
        layout_dialog_button = view.findViewById(R.id.layout_dialog_button);
        line_button = view.findViewById(R.id.line_button);

        return view;
    }

    public CommonDialog title(int res) {
        return title(activity.getString(res));
    }

    public CommonDialog title(String title) {
        // A null or empty title leaves the title view unchanged, so it keeps whatever visibility
        // the layout gives it.
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setVisibility(View.VISIBLE);
            tv_dialog_title.setText(title);
        }
        return this;
    }

    public CommonDialog content(int res) {
        return content(activity.getString(res));
    }

    public CommonDialog content(String content) {
        // Only null is ignored; an empty string clears the content text, unlike title.
        if (content != null) {
            tv_dialog_content.setText(content);
        }
        return this;
    }

    public CommonDialog negativeButton(int res, View.OnClickListener onClickListener) {
        return negativeButton(activity.getString(res), onClickListener);
    }

    public CommonDialog negativeButton(String text, View.OnClickListener onClickListener) {
        layout_dialog_button.setVisibility(View.VISIBLE);
        btn_dialog_negative.setVisibility(View.VISIBLE);
        // Any button brings up the line above the button bar, whether or not a title or content
        // was set.
        line_content.setVisibility(View.VISIBLE);
        btn_dialog_negative.setText(text);
        btn_dialog_negative.setOnClickListener(onClickListener);
        // The separator is needed only between two buttons, so it is shown here only if the active
        // button is already visible.
        if (btn_dialog_active.getVisibility() == View.VISIBLE){
            line_button.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CommonDialog activeButton(int res, View.OnClickListener onClickListener) {
        return activeButton(activity.getString(res), onClickListener);
    }

    public CommonDialog activeButton(String text, View.OnClickListener onClickListener) {
        layout_dialog_button.setVisibility(View.VISIBLE);
        btn_dialog_active.setVisibility(View.VISIBLE);
        line_content.setVisibility(View.VISIBLE);
        btn_dialog_active.setText(text);
        btn_dialog_active.setOnClickListener(onClickListener);
        // Mirrors negativeButton: the separator appears once both buttons are visible, in either
        // call order.
        if (btn_dialog_negative.getVisibility() == View.VISIBLE) {
            line_button.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CommonDialog activeColor() {
        // The default highlight is the app's colorPrimary resource, resolved through the activity
        // so the theme-independent value is used.
        int color = ContextCompat.getColor(activity, R.color.colorPrimary);
        return activeColor(color);
    }

    public CommonDialog activeColor(int color) {
        btn_dialog_active.setTextColor(color);
        return this;
    }

    /**
     * Gives callers the content view for changes the setters do not cover, such as gravity or
     * movement methods.
     */
    public TextView getContentTextView() {
        return tv_dialog_content;
    }
}
