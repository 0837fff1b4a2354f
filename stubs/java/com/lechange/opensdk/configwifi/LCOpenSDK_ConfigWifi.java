/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.configwifi), which is not served: the
 * smart config that tells a camera the Wi-Fi network by sound wave and multicast packets. There is
 * no camera listening, so nothing goes out: the camera "joins" when Business.searchDevice looks
 * for it. Return values follow the SDK: 0 for success, -1 for failure.
 */
package com.lechange.opensdk.configwifi;

import android.text.TextUtils;

public class LCOpenSDK_ConfigWifi {

    private static boolean sending = false;

    /**
     * Starts sending the network's name and password for the device (its serial number in upper
     * case) until configWifiStop. An empty device or network name fails.
     */
    public static synchronized int configWifiStart(String deviceId, String ssid, String password, String security,
                                                   int configType, boolean isSC, int frequency, int txMode) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(ssid)) {
            return -1;
        }
        sending = true;
        return 0;
    }

    /**
     * Stops sending; -1 when nothing was being sent.
     */
    public static synchronized int configWifiStop() {
        if (!sending) {
            return -1;
        }
        sending = false;
        return 0;
    }
}
