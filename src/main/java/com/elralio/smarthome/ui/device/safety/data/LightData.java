package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of a light sensor, each an integer value holder: lightType (brightness
 * level, 0 low, 1 medium, 2 high) and Brightness (the reading in lux).
 */
public class LightData {
    public IntegerValueBean lightType;
    public IntegerValueBean Brightness;
}
