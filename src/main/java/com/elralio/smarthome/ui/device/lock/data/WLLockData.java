package com.elralio.smarthome.ui.device.lock.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the Zigbee door locks (LC_DT, LC_KS, LC_MM), each an integer value holder.
 */
public class WLLockData {
    public IntegerValueBean LockState;
    public IntegerValueBean BackLockState;
    public IntegerValueBean ElectricitLevel;
}
