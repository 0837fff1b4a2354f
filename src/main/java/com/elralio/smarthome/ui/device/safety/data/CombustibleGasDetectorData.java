package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the detectors (smoke, gas, water, emergency button) and of the sound and
 * light alarm, each an integer value holder: OperationMode (0 off, 1 on / alarming), SensorState
 * (0 normal, other: detected / alarm kind) and BatteryPercentage (0-100).
 */
public class CombustibleGasDetectorData {
    public IntegerValueBean OperationMode;
    public IntegerValueBean SensorState;
    public IntegerValueBean BatteryPercentage;
}
