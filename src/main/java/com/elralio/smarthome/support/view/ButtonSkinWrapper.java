package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * Gives a text button its two looks: active (enabled, filled with the skin's colour) and inactive
 * (disabled, greyed). A new wrapper starts inactive. The default skin is for light screens;
 * DarkSkinConfig is for buttons on a dark background.
 */
public class ButtonSkinWrapper {
    private final TextView button;
    private final SkinConfig config;
    private final GradientDrawable background;

    public ButtonSkinWrapper(TextView button) {
        this(button, new SkinConfig());
    }

    public ButtonSkinWrapper(TextView button, SkinConfig config) {
        this.button = button;
        this.config = config;
        Context context = button.getContext();
        background = new GradientDrawable();
        background.setCornerRadius(DisplayUtil.dip2Pix(context, config.cornerRadiusDp));
        button.setBackground(background);
        setActive(false);
    }

    public void setActive(boolean active) {
        Context context = button.getContext();
        button.setEnabled(active);
        background.setColor(ContextCompat.getColor(context, active ? config.activeBgColor : config.inactiveBgColor));
        button.setTextColor(ContextCompat.getColor(context, active ? config.activeTextColor : config.inactiveTextColor));
    }

    /**
     * Keeps the button active exactly while every one of the fields holds some text.
     */
    public void setSimpleStateWatcher(final EditText... editTexts) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateState(editTexts);
            }
        };
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(watcher);
        }
        updateState(editTexts);
    }

    private void updateState(EditText[] editTexts) {
        boolean allFilled = true;
        for (EditText editText : editTexts) {
            if (editText.getText().length() == 0) {
                allFilled = false;
                break;
            }
        }
        setActive(allFilled);
    }

    /**
     * Colours (resource ids) and corner of the light skin.
     */
    public static class SkinConfig {
        int activeBgColor = R.color.colorPrimary;
        int inactiveBgColor = R.color.button_inactive_bg;
        int activeTextColor = R.color.white;
        int inactiveTextColor = R.color.button_inactive_text;
        float cornerRadiusDp = 22;
    }

    /**
     * The skin of buttons on a dark background: white when active, translucent white when not.
     */
    public static class DarkSkinConfig extends SkinConfig {
        public DarkSkinConfig() {
            activeBgColor = R.color.white;
            inactiveBgColor = R.color.button_dark_inactive_bg;
            activeTextColor = R.color.colorPrimary;
            inactiveTextColor = R.color.button_dark_inactive_text;
        }
    }
}
