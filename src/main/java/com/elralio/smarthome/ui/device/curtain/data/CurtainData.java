package com.elralio.smarthome.ui.device.curtain.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of a curtain, each {"value": n}: OperationMode 1 open, 0 close, 2 pause;
 * Position 0..100. A two-way curtain switch reports its second way as OperationMode_2 and
 * Position_2.
 */
public class CurtainData {
    public IntegerValueBean OperationMode;
    public IntegerValueBean Position;
    public IntegerValueBean OperationMode_2;
    public IntegerValueBean Position_2;
}
