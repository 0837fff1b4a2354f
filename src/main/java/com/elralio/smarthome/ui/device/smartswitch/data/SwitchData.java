package com.elralio.smarthome.ui.device.smartswitch.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the switches, sockets and the dimmer switch, parsed from the device's
 * reported JSON, e.g. {"PowerSwitch_1": {"value": 1}, "EpMode_1": {"value": 0},
 * "activePower": {"value": "12.5"}}. A property absent from the report stays null.
 */
public class SwitchData {
    /** On/off of key (endpoint) N: 0 off, 1 on. */
    public IntegerValueBean PowerSwitch_1;
    public IntegerValueBean PowerSwitch_2;
    public IntegerValueBean PowerSwitch_3;
    public IntegerValueBean PowerSwitch_4;
    /** Mode of key N on the metal switches: 0 switch mode, 1 scene mode. */
    public IntegerValueBean EpMode_1;
    public IntegerValueBean EpMode_2;
    public IntegerValueBean EpMode_3;
    /** Brightness of the dimmer switch, 0 to 100. */
    public IntegerValueBean Brightness;
    /** Measuring socket: active power in W and consumed energy in kW.h, as text. */
    public StringValueBean activePower;
    public StringValueBean consumption;

    /**
     * One text property, as {"value": "12.5"}.
     */
    public static class StringValueBean {
        public String value;
    }
}
