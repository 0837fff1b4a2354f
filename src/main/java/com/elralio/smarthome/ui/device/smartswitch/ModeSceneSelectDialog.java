/*
 * Bottom dialog whose view and window are set up once in the constructor. onClick closes it first,
 * then compares the clicked view by reference to choose MODE_SWITCH or MODE_SCENE. The listener
 * may be set at any time before a click.
 */
package com.elralio.smarthome.ui.device.smartswitch;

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
 * Bottom dialog choosing the mode of a key of a metal switch: switch mode (0) or scene mode (1).
 * A choice closes it and is handed to the OnPopupClickListener; cancel only closes it.
 */
public class ModeSceneSelectDialog extends Dialog implements View.OnClickListener {
    /**
     * Same values as EpMode_N in SwitchData and the mode argument of
     * SmartSwitchCmdHelper.createSwitchBindModeCmd.
     */
    public static final int MODE_SWITCH = 0;
    public static final int MODE_SCENE = 1;

    private View btn_mode_switch;
    private View btn_mode_scene;
    private View btn_cancel;
    /**
     * May stay null; a click then only closes the dialog.
     */
    private OnPopupClickListener popupClickListener;

    public ModeSceneSelectDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        View view = View.inflate(activity, R.layout.dialog_mode_scene_select, null);
        btn_mode_switch = view.findViewById(R.id.btn_mode_switch);
        btn_mode_scene = view.findViewById(R.id.btn_mode_scene);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_mode_switch.setOnClickListener(this);
        btn_mode_scene.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dims the activity behind to 60 percent, with the window anchored at the bottom and
        // stretched to full width.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        // A tap outside closes it like cancel, without calling the listener.
        setCanceledOnTouchOutside(true);
    }

    public void setPopupClickListener(OnPopupClickListener listener) {
        this.popupClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog, cancel included, before the listener is reached.
        dismiss();
        if (popupClickListener == null) {
            return;
        }
        // btn_cancel matches neither branch, so cancel reports nothing.
        if (v == btn_mode_switch) {
            popupClickListener.selectMode(MODE_SWITCH);
        } else if (v == btn_mode_scene) {
            popupClickListener.selectMode(MODE_SCENE);
        }
    }

    public interface OnPopupClickListener {
        void selectMode(int mode);
    }
}
