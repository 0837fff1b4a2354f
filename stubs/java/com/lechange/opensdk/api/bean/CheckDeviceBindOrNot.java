/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk.api.bean), which is not served: the
 * answer of the open API's checkDeviceBindOrNot, as Business.checkBindOrNot hands it on.
 */
package com.lechange.opensdk.api.bean;

public class CheckDeviceBindOrNot {

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Bound to some open-platform account.
         */
        public boolean isBind;
        /**
         * Bound to the account of the token that asked.
         */
        public boolean isMine;
    }
}
