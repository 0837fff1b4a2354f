package com.elralio.smarthome.support.event.lock;

/**
 * 反锁通知: the back lock (deadbolt) of lock thingId was turned; its new state is already in the
 * cached device's reported BackLockState.
 */
public class BackLockEvent {
    public String thingId;
}
