package com.elralio.smarthome.ui.device.sensor.data;

/**
 * Reported properties of the air-quality sensors (EN_HD, EN_HW, EN_WL), each a holder of a
 * decimal reading, as {"value": 25.5}.
 */
public class AirRadioData {
    public FloatValueBean CurrentTemperature;
    public FloatValueBean CurrentHumidity;
    public FloatValueBean HCHO;
    public FloatValueBean PM2_5;
    public FloatValueBean CO2;
    public FloatValueBean PM1_0;
    public FloatValueBean PM10;

    /**
     * One decimal property in a device's reported data.
     */
    public static class FloatValueBean {
        public float value;
    }
}
