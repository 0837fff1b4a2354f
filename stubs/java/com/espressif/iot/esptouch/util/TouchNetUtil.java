/*
 * Replacement for Espressif's ESPTouch library (com.espressif.iot.esptouch.util.TouchNetUtil), which
 * is not served: the member the app calls.
 */
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {

    /**
     * "aa:bb:cc:dd:ee:ff" to its six bytes. A missing or malformed BSSID gives six zero bytes.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        byte[] result = new byte[6];
        if (bssid == null) {
            return result;
        }
        String[] parts = bssid.split(":");
        if (parts.length != 6) {
            return result;
        }
        try {
            for (int i = 0; i < 6; i++) {
                result[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        } catch (NumberFormatException e) {
            return new byte[6];
        }
        return result;
    }
}
