package com.elralio.smarthome.ui.device.airpurifier.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of an air purifier, each {"value": n}: PowerSwitch 0/1, FilterRate the
 * filter left in percent, AirQuality 0..3, WindSpeed 0 sleep, 1 low, 2 high, 3 auto, StaticIon
 * (anion) and LightControl 0/1, Timer 0 none, 1..4 for 1, 2, 4, 8 hours.
 */
public class AirPurifierData {
    public IntegerValueBean PowerSwitch;
    public IntegerValueBean FilterRate;
    public IntegerValueBean AirQuality;
    public IntegerValueBean WindSpeed;
    public IntegerValueBean StaticIon;
    public IntegerValueBean LightControl;
    public IntegerValueBean Timer;
}
