package com.elralio.smarthome.ui.device.lock.manage;

import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;

/**
 * 钥匙管理 of the LS lock (LC_LS): passwords, fingerprints, cards and mechanical keys.
 */
public class LSLockKeysFragment extends LockKeysFragment {
    @Override
    protected int[] getKeyTypes() {
        return new int[]{LockKeyBean.KEY_TYPE_PASSWORD, LockKeyBean.KEY_TYPE_FINGERPRINT, LockKeyBean.KEY_TYPE_CARD, LockKeyBean.KEY_TYPE_REALKEY};
    }
}
