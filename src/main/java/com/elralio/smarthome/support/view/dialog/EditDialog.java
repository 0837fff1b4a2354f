/*
 * Shows a centered, dimmed dialog that the back key cannot cancel and that collects one text
 * value. The constructor inflates the layout and wires default handlers. The clear button empties
 * the field, and a text watcher shows that button only while the field holds text. The negative
 * button dismisses the dialog, and the active button dismisses it and then passes the current text
 * to the OkCallback if one is set. Chained setters adjust title, text, hint and length. Replacing
 * a button's listener through negativeButton or activeButton drops these defaults, so a custom
 * active listener means the OkCallback is never called.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;

public class EditDialog extends Dialog{
    private final Activity activity;
    /**
     * Stays null until setOkCallback runs; it is checked at click time, so it can be set any time
     * before the active button is pressed.
     */
    private OkCallback callback;

    private TextView tv_dialog_title;
    private EditText et_dialog_content;
    private TextView btn_dialog_negative;
    private TextView btn_dialog_active;
    private View btn_clear;
    private View line_title;
    private View line_content;
    private View layout_dialog_button;
    private View line_button;

    public EditDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        initDialog(false);
    }

    /**
     * Passing false means only the buttons or a caller can close the dialog.
     */
    private void initDialog(boolean isCancle) {
        setContentView(initContentView());

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;//设置暗淡程度为0-1，0表示完全不暗，1表示全暗
        layoutParams.gravity = Gravity.CENTER;

        setCancelable(isCancle);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_edit, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        et_dialog_content = view.findViewById(R.id.et_dialog_content);
        btn_dialog_negative = view.findViewById(R.id.btn_dialog_negative);
        btn_dialog_active = view.findViewById(R.id.btn_dialog_active);
        line_title = view.findViewById(R.id.line_title);
        line_content = view.findViewById(R.id.line_content);
        layout_dialog_button = view.findViewById(R.id.layout_dialog_button);
        line_button = view.findViewById(R.id.line_button);
        btn_clear = view.findViewById(R.id.btn_clear);

        // Emptying the field fires the text watcher below, which then hides the clear button.
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_dialog_content.setText("");
            }
        });

        et_dialog_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field is non-empty; INVISIBLE rather
                // than GONE keeps its layout space when hidden.
                if (s.length() > 0) {
                    btn_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_dialog_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_dialog_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, but the field still holds its text,
                // so the callback receives what was typed.
                dismiss();
                if (callback != null) {
                    callback.ok(et_dialog_content.getText().toString());
                }
            }
        });

        return view;
    }

    public EditDialog title(int res) {
        return title(activity.getString(res));
    }

    public EditDialog title(String title) {
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setVisibility(View.VISIBLE);
            tv_dialog_title.setText(title);
        }
        return this;
    }

    public EditDialog content(int res) {
        return content(activity.getString(res));
    }

    public EditDialog content(String content) {
        if (content != null) {
            // setText fires the text watcher, so preset non-empty text also shows the clear
            // button, and the cursor is then moved to the end of the text.
            et_dialog_content.setText(content);
            et_dialog_content.setSelection(et_dialog_content.getText().length());
        }
        return this;
    }

    public EditDialog hint(int res) {
        return hint(activity.getString(res));
    }

    public EditDialog hint(String content) {
        if (content != null) {
            // A null hint is ignored and keeps the layout's hint.
            et_dialog_content.setHint(content);
        }
        return this;
    }

    public EditDialog negativeButton(int res, View.OnClickListener onClickListener) {
        return negativeButton(activity.getString(res), onClickListener);
    }

    /**
     * Replaces the default dismissing listener, so a new listener must dismiss the dialog itself
     * if it should close.
     */
    public EditDialog negativeButton(String text, View.OnClickListener onClickListener) {
        btn_dialog_negative.setText(text);
        btn_dialog_negative.setOnClickListener(onClickListener);
        return this;
    }

    public EditDialog activeButton(int res, View.OnClickListener onClickListener) {
        return activeButton(activity.getString(res), onClickListener);
    }

    public EditDialog activeButton(String text, View.OnClickListener onClickListener) {
        btn_dialog_active.setText(text);
        // Replaces the default listener, which both dismisses and calls the OkCallback, so neither
        // happens unless the new listener does it.
        btn_dialog_active.setOnClickListener(onClickListener);
        return this;
    }

    public EditDialog lengthLimit(int length) {
        // Replaces any filters already on the field. Filters also apply to later setText calls, so
        // with a limit of 10, content of 15 characters set afterwards is cut to 10. Text set
        // before this call is not cut.
        et_dialog_content.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(length)
        });
        return this;
    }

    public EditDialog setOkCallback(OkCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Receives the field's text at the moment the active button is pressed, which may be empty.
     */
    public interface OkCallback {
        void ok(String string);
    }
}
