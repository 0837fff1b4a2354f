package com.elralio.smarthome.support.device.bean;

/**
 * One integer property in a device's reported data, as {"value": 1}.
 */
public class IntegerValueBean {
    public int value;
}
