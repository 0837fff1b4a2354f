/*
 * Holds two strings for a lock, a BLE key and a BLE MAC.
 */
package com.elralio.smarthome.support.api.bean.lock;

public class LockBLEBean {
    public String bleKey;
    public String bleMac;
}
