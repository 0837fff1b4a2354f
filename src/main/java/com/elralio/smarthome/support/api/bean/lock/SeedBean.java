package com.elralio.smarthome.support.api.bean.lock;

/**
 * One-time seed that the cloud issues for a remote unlock of a camera lock
 * (LockApiUnit.getCameraLockSeed); the unlock command carries it back.
 */
public class SeedBean {
    public String seed;
}
