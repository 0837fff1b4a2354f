/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.api.bean), which is not served: the
 * answer of the open API's deviceOnline, as Business.checkOnline hands it on.
 */
package com.lechange.opensdk.api.bean;

public class DeviceOnline {

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * "1" online, "0" offline.
         */
        public String onLine;
    }
}
