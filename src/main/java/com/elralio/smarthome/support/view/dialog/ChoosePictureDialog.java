/*
 * Inflates a three-button layout, sends every button to this dialog's onClick, and makes the
 * window a full-width sheet at the bottom over a 60% dim. onClick closes the dialog first, then
 * tells the listener which choice was made by comparing the clicked view with the stored buttons.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;

/**
 * Bottom dialog offering to take a photo or to pick one from the album; either choice closes it
 * and is handed to the OnPopupClickListener.
 */
public class ChoosePictureDialog extends Dialog implements View.OnClickListener {
    /**
     * These are kept so that onClick can tell the buttons apart by identity.
     */
    private View btn_take_photo;
    private View btn_album;
    private View btn_cancel;
    private OnPopupClickListener popupClickListener;

    public ChoosePictureDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        View view = View.inflate(activity, R.layout.dialog_choose_picture, null);
        btn_take_photo = view.findViewById(R.id.btn_take_photo);
        btn_album = view.findViewById(R.id.btn_album);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_take_photo.setOnClickListener(this);
        btn_album.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        setContentView(view);

        Window window = getWindow();
        // The attributes are changed after setContentView, and setAttributes writes them back so
        // they take effect.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        // A tap outside closes the dialog like cancel, without calling the listener.
        setCanceledOnTouchOutside(true);
    }

    public void setPopupClickListener(OnPopupClickListener listener) {
        this.popupClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // This runs before the null check, so every button closes the dialog even when no listener
        // is set.
        dismiss();
        if (popupClickListener == null) {
            return;
        }
        // btn_cancel matches neither branch, so it only closes the dialog.
        if (v == btn_take_photo) {
            popupClickListener.onTakePhoto();
        } else if (v == btn_album) {
            popupClickListener.onAlbum();
        }
    }

    public interface OnPopupClickListener {
        void onTakePhoto();

        void onAlbum();
    }
}
