package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of a door magnetic detector, each an integer value holder: OperationMode
 * (0 disarmed, other armed), SensorState (0 closed, other open) and BatteryPercentage (0-100).
 */
public class MagneticDetectorData {
    public IntegerValueBean OperationMode;
    public IntegerValueBean SensorState;
    public IntegerValueBean BatteryPercentage;
}
