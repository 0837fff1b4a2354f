package com.elralio.smarthome.ui.device.wozailock;

import com.elralio.smarthome.ui.device.lock.LockKeypadFragment;

/**
 * 密码开锁 of the WiFi locks (LC_AY, LC_AH) and the pad: passwords of 6 to 10 digits, sent with the
 * confirm button.
 */
public class WozailockKeypadFragment extends LockKeypadFragment {
    @Override
    protected int getMaxLength() {
        return 10;
    }

    @Override
    protected int getMinLength() {
        return 6;
    }

    @Override
    protected boolean isFixedLength() {
        return false;
    }
}
