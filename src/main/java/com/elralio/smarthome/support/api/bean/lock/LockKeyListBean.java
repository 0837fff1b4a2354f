package com.elralio.smarthome.support.api.bean.lock;

import java.util.List;

/**
 * 门锁钥匙列表 (LockApiUnit.getLockKeyDetails): every key of one lock, whatever its type.
 */
public class LockKeyListBean {
    public List<LockKeyBean> keys;
}
