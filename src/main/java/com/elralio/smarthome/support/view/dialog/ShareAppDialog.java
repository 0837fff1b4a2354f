/*
 * Inflates the share layout, makes the window a full-width bottom sheet over a 60% dim, and wires
 * the three buttons of the inflated view. Both share buttons dismiss first and then call the
 * listener if one is set. The cancel button and a tap outside never reach the listener.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;

/**
 * Bottom sheet that asks where to share the app: WeChat chat or WeChat Moments. A choice closes
 * the dialog before the listener runs; cancel or a tap outside only closes it.
 */
public class ShareAppDialog extends Dialog {
    /**
     * Read at tap time, so setShareAppListener may be called at any point before a tap.
     */
    private ShareAppListener shareAppListener;

    public ShareAppDialog(@NonNull Activity activity) {
        super(activity, R.style.customDialog);
        View view = View.inflate(activity, R.layout.dialog_share_app, null);
        setContentView(view);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Writing the attributes back is what applies the gravity, the width and the dim.
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);

        // Each handler looks up shareAppListener when clicked, not when wired.
        view.findViewById(R.id.btn_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (shareAppListener != null) {
                    shareAppListener.onShareWechat();
                }
            }
        });
        view.findViewById(R.id.btn_wechat_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (shareAppListener != null) {
                    shareAppListener.onShareWechatCircle();
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no listener call.
                dismiss();
            }
        });
    }

    /**
     * Null turns both share buttons into plain close buttons.
     */
    public void setShareAppListener(ShareAppListener listener) {
        shareAppListener = listener;
    }

    public interface ShareAppListener {
        void onShareWechat();

        void onShareWechatCircle();
    }
}
