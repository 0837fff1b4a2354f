package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of a human body (motion) monitor, each an integer value holder:
 * OperationMode (0 disarmed, other armed) and SensorState (0 nobody, other someone passed).
 */
public class HumanBodyMonitorData {
    public IntegerValueBean OperationMode;
    public IntegerValueBean SensorState;
}
