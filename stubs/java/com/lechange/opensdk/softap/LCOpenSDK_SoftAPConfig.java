/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.softap), which is not served: the soft-AP
 * config that hands a device, while the phone is on the device's own hotspot, the Wi-Fi network it
 * should join. There is no device on the hotspot, so it takes the network as given: the caller's
 * handler hears Integer.MAX_VALUE (the SDK's "sent, the device leaves its hotspot") a second later,
 * or -1 at once for a request with no network name or device.
 */
package com.lechange.opensdk.softap;

import android.os.Handler;
import android.text.TextUtils;

public class LCOpenSDK_SoftAPConfig {

    private static final int SENT = Integer.MAX_VALUE;
    private static final long ANSWER_MILLIS = 1000;

    /**
     * Sends ssid and password to the device (serial number deviceId, security code sc) within
     * timeout milliseconds.
     */
    public static void startSoftAPConfig(String ssid, String password, String deviceId, String sc,
                                         Handler handler, int timeout) {
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(deviceId)) {
            handler.obtainMessage(-1).sendToTarget();
            return;
        }
        handler.sendMessageDelayed(handler.obtainMessage(SENT), Math.min(ANSWER_MILLIS, timeout));
    }
}
