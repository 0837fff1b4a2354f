package com.elralio.smarthome.ui.device.lock;

/**
 * 密码开锁 of the fingerprint lock (LC_DT): six-digit passwords, shown as six slots and sent with the
 * sixth digit.
 */
public class DTLockKeypadFragment extends LockKeypadFragment {
    @Override
    protected int getMaxLength() {
        return 6;
    }

    @Override
    protected boolean isFixedLength() {
        return true;
    }
}
