package com.elralio.smarthome.ui.device.wozailock.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the WiFi door locks (LC_AY, LC_LS and the pad), each an integer value
 * holder: online status, lock state, WiFi signal in dBm and battery in percent.
 */
public class LockData {
    public IntegerValueBean Status;
    public IntegerValueBean LockState;
    public IntegerValueBean WiFI_RSSI;
    public IntegerValueBean Electricit;
}
