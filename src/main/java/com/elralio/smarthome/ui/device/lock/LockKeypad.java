package com.elralio.smarthome.ui.device.lock;

import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.LockPasswordView;

/**
 * The number pad of the lock screens (layout_lock_keypad: btn_key_0 to btn_key_9 and
 * btn_key_delete) together with the LockPasswordView that shows how many digits are in. Digits
 * beyond maxLength are ignored. With a fixed length the view shows maxLength slots and the
 * password is handed on as soon as the last digit is in; otherwise the caller asks for it
 * (getPassword) when the user confirms.
 */
public class LockKeypad implements View.OnClickListener {

    public interface Listener {
        /** The number of digits changed. */
        void onPasswordChanged(int length);

        /** A fixed-length password is complete. */
        void onPasswordComplete(String password);
    }

    private static final int[] KEY_IDS = {
            R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9
    };

    private final StringBuilder password = new StringBuilder();
    private final LockPasswordView passwordView;
    private final int maxLength;
    private final boolean fixedLength;
    private final Listener listener;
    private final View btnDelete;

    public LockKeypad(View root, LockPasswordView passwordView, int maxLength, boolean fixedLength, Listener listener) {
        this.passwordView = passwordView;
        this.maxLength = maxLength;
        this.fixedLength = fixedLength;
        this.listener = listener;
        for (int id : KEY_IDS) {
            root.findViewById(id).setOnClickListener(this);
        }
        btnDelete = root.findViewById(R.id.btn_key_delete);
        btnDelete.setOnClickListener(this);
        if (fixedLength) {
            passwordView.setMaxCount(maxLength);
        }
        passwordView.setCount(0);
    }

    @Override
    public void onClick(View v) {
        if (v == btnDelete) {
            if (password.length() > 0) {
                password.deleteCharAt(password.length() - 1);
                changed();
            }
            return;
        }
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (v.getId() == KEY_IDS[i]) {
                if (password.length() < maxLength) {
                    password.append(i);
                    changed();
                    if (fixedLength && password.length() == maxLength && listener != null) {
                        listener.onPasswordComplete(password.toString());
                    }
                }
                return;
            }
        }
    }

    public String getPassword() {
        return password.toString();
    }

    /** Empties the password, e.g. after it was sent. */
    public void clear() {
        password.setLength(0);
        changed();
    }

    private void changed() {
        passwordView.setCount(password.length());
        if (listener != null) {
            listener.onPasswordChanged(password.length());
        }
    }
}
