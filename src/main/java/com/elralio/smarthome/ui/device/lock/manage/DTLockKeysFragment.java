package com.elralio.smarthome.ui.device.lock.manage;

import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;

/**
 * 钥匙管理 of the Zigbee locks with fingerprint reader (LC_DT, and the camera lock LC_KS): passwords,
 * fingerprints and cards.
 */
public class DTLockKeysFragment extends LockKeysFragment {
    @Override
    protected int[] getKeyTypes() {
        return new int[]{LockKeyBean.KEY_TYPE_PASSWORD, LockKeyBean.KEY_TYPE_FINGERPRINT, LockKeyBean.KEY_TYPE_CARD};
    }
}
