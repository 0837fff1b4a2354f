/*
 * Centered dialog whose view is built and whose button is set to dismiss in the constructor.
 * Callers then chain title, content and contentImage before show; each setter changes its view
 * right away.
 */
package com.elralio.smarthome.ui.device.wozailock;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;

/**
 * The outcome of an unlock: a picture (success or failure), a title and an optional line of text,
 * closed with its button. Builder style: each setter returns this.
 */
public class UnlockResultDialog extends Dialog {
    /**
     * Needed to resolve string resources in title(int).
     */
    private final Activity activity;

    private ImageView iv_result;
    private TextView tv_result_title;
    private TextView tv_result_content;
    private View btn_result_ok;

    public UnlockResultDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        View view = View.inflate(activity, R.layout.dialog_unlock_result, null);
        iv_result = view.findViewById(R.id.iv_result);
        tv_result_title = view.findViewById(R.id.tv_result_title);
        tv_result_content = view.findViewById(R.id.tv_result_content);
        btn_result_ok = view.findViewById(R.id.btn_result_ok);
        btn_result_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.CENTER;
        // The back key closes it, like the button.
        setCancelable(true);
    }

    public UnlockResultDialog title(int res) {
        // Resolves the resource text, then goes through title(String).
        return title(activity.getString(res));
    }

    public UnlockResultDialog title(String title) {
        tv_result_title.setText(title);
        return this;
    }

    /** An empty or null text hides the line. */
    public UnlockResultDialog content(String content) {
        tv_result_content.setText(content);
        // For example, content("") and content(null) both hide the line, while "Door open" shows
        // it.
        tv_result_content.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        return this;
    }

    public UnlockResultDialog contentImage(int res) {
        // Replaces the picture; without this call the layout's own image stays.
        iv_result.setImageResource(res);
        return this;
    }
}
