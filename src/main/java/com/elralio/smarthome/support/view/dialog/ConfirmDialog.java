package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A question with a negative and a positive button, on CommonDialog's layout. As with
 * CommonDialog, the button listeners close the dialog themselves.
 */
public class ConfirmDialog extends CommonDialog {

    public ConfirmDialog(@NonNull Activity activity) {
        super(activity);
    }

    public ConfirmDialog setMessage(String message) {
        content(message);
        return this;
    }

    public ConfirmDialog setNegativeButton(int res, View.OnClickListener onClickListener) {
        negativeButton(res, onClickListener);
        return this;
    }

    public ConfirmDialog setPositiveButton(int res, View.OnClickListener onClickListener) {
        activeButton(res, onClickListener);
        return this;
    }

    public ConfirmDialog setPositiveTextColor(int color) {
        activeColor(color);
        return this;
    }
}
