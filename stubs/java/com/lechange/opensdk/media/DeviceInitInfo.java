/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.media), which is not served: what a
 * device found on the local network says about itself, as Business.searchDevice hands it on.
 */
package com.lechange.opensdk.media;

public class DeviceInitInfo {
    /**
     * The device's MAC address, by which it is initialised.
     */
    public String mMac;
    /**
     * 0 the device has no initialisation, 1 not initialised yet, 2 initialised.
     */
    public int mStatus;
}
