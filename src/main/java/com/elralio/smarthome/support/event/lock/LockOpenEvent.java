package com.elralio.smarthome.support.event.lock;

/**
 * 开锁通知: the lock thingId was opened, or failed to open, with a key of keyType
 * (LockKeyBean.KEY_TYPE_..., 5 for a remote unlock from the app); state 1 opened, 0 failed.
 */
public class LockOpenEvent {
    public String thingId;
    public int keyType;
    public String keyId;
    public int state;
}
