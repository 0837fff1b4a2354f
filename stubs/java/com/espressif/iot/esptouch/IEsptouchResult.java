/*
 * Replacement for Espressif's ESPTouch library (com.espressif.iot.esptouch.IEsptouchResult), which
 * is not served: the result of one EsptouchTask.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    /**
     * True when a device answered that it joined the network.
     */
    boolean isSuc();

    /**
     * The BSSID (hex, no separators) of the device that answered, null without an answer.
     */
    String getBssid();

    /**
     * True when the task was interrupted before a device answered.
     */
    boolean isCancelled();

    /**
     * The device's address on the network, null without an answer.
     */
    InetAddress getInetAddress();
}
