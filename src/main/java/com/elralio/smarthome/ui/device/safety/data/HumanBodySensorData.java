/*
 * Plain holder with one public integer-valued bean per property, bound from JSON by field name;
 * any field absent from the input stays null.
 */
package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

public class HumanBodySensorData {
    public IntegerValueBean Brightness;
    public IntegerValueBean lightSwitch;
    public IntegerValueBean delayTime;
    public IntegerValueBean sensitivity;
    public IntegerValueBean Brightness_off;
    public IntegerValueBean statusType;
}
