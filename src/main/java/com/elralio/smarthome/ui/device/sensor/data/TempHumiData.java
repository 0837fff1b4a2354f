package com.elralio.smarthome.ui.device.sensor.data;

/**
 * Reported properties of a temperature and humidity sensor. Each reading is kept as the text the
 * device reported, as {"value": "23.5"}: the screen shows it as it came.
 */
public class TempHumiData {
    public StringValueBean CurrentTemperature;
    public StringValueBean CurrentHumidity;

    /**
     * One property in a device's reported data, kept as text.
     */
    public static class StringValueBean {
        public String value;
    }
}
