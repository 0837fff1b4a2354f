/*
 * Stand-in for the Lechange open SDK (com.lechange.common.configwifi), which is not served: the
 * ways a camera can be given the Wi-Fi network (sound wave, multicast packets, or all of them),
 * named for LCOpenSDK_ConfigWifi.configWifiStart.
 */
package com.lechange.common.configwifi;

public class LCSmartConfig {

    public static class ConfigType {
        /**
         * Every way at once: sound wave and multicast packets.
         */
        public static final int LCConfigWifi_Type_ALL = 3;
    }
}
