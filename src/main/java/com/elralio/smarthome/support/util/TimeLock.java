package com.elralio.smarthome.support.util;

import android.os.SystemClock;

/**
 * A short lock against repeated taps: lock() holds it for a fixed time, isLock() tells whether
 * that time has not yet passed. Times come from the uptime clock, so a change of the wall clock
 * does not affect it.
 */
public class TimeLock {
    /**
     * Long enough for a RecyclerView move animation to end and the moved rows to be rebound.
     */
    private static final long LOCK_TIME = 500;

    private long unlockAt = 0;

    public void lock() {
        unlockAt = SystemClock.uptimeMillis() + LOCK_TIME;
    }

    public boolean isLock() {
        return SystemClock.uptimeMillis() < unlockAt;
    }
}
