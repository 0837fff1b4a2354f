package com.elralio.smarthome.ui.device.dimmer.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the colour LED (dimmer), parsed from the device's reported JSON, e.g.
 * {"ModeType": {"value": 2}, "Brightness": {"value": 80}, "rgbColor": {"value": "FF8800"}}.
 * A property absent from the report stays null.
 */
public class DimmerData {
    /** Light mode, 0 to 2. */
    public IntegerValueBean ModeType;
    /** Brightness, 0 to 100; 0 is off. */
    public IntegerValueBean Brightness;
    /** Colour as six hex digits RRGGBB, without '#'. */
    public StringValueBean rgbColor;

    /**
     * One text property, as {"value": "FF8800"}.
     */
    public static class StringValueBean {
        public String value;
    }
}
