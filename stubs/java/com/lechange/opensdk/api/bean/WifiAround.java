/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.api.bean), which is not served: the
 * answer of the open API's wifiAround (the Wi-Fi networks a device sees), as
 * Business.getWifiStatus hands it on.
 */
package com.lechange.opensdk.api.bean;

import java.util.ArrayList;
import java.util.List;

public class WifiAround {

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public List<WLanElement> wLan = new ArrayList<>();

        public static class WLanElement {
            public String ssid;
            public String bssid;
        }
    }
}
