/*
 * Holds a Wi-Fi network's SSID and BSSID as public fields, and its string form is just the SSID.
 */
package com.elralio.smarthome.ui.device.lechange.data;

public class LechangeWifiBean {
    public String ssid;
    public String bssid;


    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    @Override
    public String toString()
    {
        return this.getSSID();
    }
}
