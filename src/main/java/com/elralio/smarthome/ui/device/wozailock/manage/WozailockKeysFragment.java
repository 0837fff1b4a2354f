package com.elralio.smarthome.ui.device.wozailock.manage;

import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.ui.device.lock.manage.LockKeysFragment;

/**
 * 钥匙管理 of the WiFi locks (LC_AY, LC_AH) and the pad: passwords, fingerprints and cards.
 */
public class WozailockKeysFragment extends LockKeysFragment {
    @Override
    protected int[] getKeyTypes() {
        return new int[]{LockKeyBean.KEY_TYPE_PASSWORD, LockKeyBean.KEY_TYPE_FINGERPRINT, LockKeyBean.KEY_TYPE_CARD};
    }
}
