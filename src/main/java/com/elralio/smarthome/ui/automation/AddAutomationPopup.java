/*
 * Builds a popup from popup_add_automation and maps a tap on one of its three buttons to that
 * button's index in items, which the listener then receives.
 */
package com.elralio.smarthome.ui.automation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elralio.smarthome.R;

/**
 * The menu under the automation add button: scene (index 0), timing (1) or trigger (2). A choice
 * closes the menu and is passed to the listener.
 */
public class AddAutomationPopup extends PopupWindow {

    public interface AddAutomationPopupListener {
        void onClick(int index);
    }

    public AddAutomationPopup(Activity activity, final AddAutomationPopupListener listener) {
        // The final true makes the popup focusable, so it takes key events while it is shown.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_add_automation, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // Colour 0 gives a fully transparent background.
        setBackgroundDrawable(new ColorDrawable(0));
        final View[] items = {
                getContentView().findViewById(R.id.btn_add_scene),
                getContentView().findViewById(R.id.btn_add_timing),
                getContentView().findViewById(R.id.btn_add_trigger)
        };
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes on any of the three taps, even when no listener is set.
                dismiss();
                for (int i = 0; i < items.length; i++) {
                    // The index comes from the button's place in items; for example, the timing
                    // button gives 1.
                    if (items[i] == v && listener != null) {
                        listener.onClick(i);
                    }
                }
            }
        };
        for (View item : items) {
            item.setOnClickListener(onClickListener);
        }
    }
}
