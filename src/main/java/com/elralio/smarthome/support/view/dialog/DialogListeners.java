package com.elralio.smarthome.support.view.dialog;

/**
 * Listeners of the dialogs that DialogFactory builds.
 */
public class DialogListeners {

    /**
     * Called with the text of an input dialog when it is confirmed; the text may be empty.
     */
    public interface OnNameConfirmListener {
        void onConfirm(String name);
    }
}
