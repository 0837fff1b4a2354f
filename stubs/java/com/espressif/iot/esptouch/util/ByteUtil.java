/*
 * Replacement for Espressif's ESPTouch library (com.espressif.iot.esptouch.util.ByteUtil), which is
 * not served: the member the app calls, written from its callers.
 */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    /**
     * The bytes of a network name as ESPTouch sends them (UTF-8). A null name gives no bytes.
     */
    public static byte[] getBytesByString(String string) {
        if (string == null) {
            return new byte[0];
        }
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
