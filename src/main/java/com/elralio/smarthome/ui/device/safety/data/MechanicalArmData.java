package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of a mechanical arm, each an integer value holder: OperationMode (0 closed,
 * 1 open, 2 paused) and Position.
 */
public class MechanicalArmData {
    public IntegerValueBean OperationMode;
    public IntegerValueBean Position;
}
