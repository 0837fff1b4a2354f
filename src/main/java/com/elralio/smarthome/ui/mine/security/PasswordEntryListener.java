package com.elralio.smarthome.ui.mine.security;

/**
 * Told by GestureLockFragment when the drawn gesture matched the stored gesture password.
 */
public interface PasswordEntryListener {
    void onPasswordEntered(String password);
}
