package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;

/**
 * The dialog calls of the screens that came from another version of this program, on the dialogs
 * and the loading dialogs of DialogUtil.
 */
public class DialogFactory {

    /**
     * Shows the loading dialog of this activity and tag (see DialogUtil.showLoadingDialog).
     */
    public static void showLoading(Activity activity, String tag) {
        DialogUtil.showLoadingDialog(activity, tag);
    }

    public static void dismissLoading(Activity activity, String tag) {
        DialogUtil.dismissDialog(activity, tag);
    }

    public static ConfirmDialog createConfirmDialog(Activity activity) {
        return new ConfirmDialog(activity);
    }

    /**
     * An input dialog with its title, preset text and hint; confirming it closes it and hands the
     * text to the listener.
     */
    public static EditDialog createInputDialog(Activity activity, String title, String content, String hint,
                                               final DialogListeners.OnNameConfirmListener listener) {
        return DialogUtil.getEditDialog(activity, title, content, hint, new EditDialog.OkCallback() {
            @Override
            public void ok(String string) {
                if (listener != null) {
                    listener.onConfirm(string);
                }
            }
        });
    }
}
