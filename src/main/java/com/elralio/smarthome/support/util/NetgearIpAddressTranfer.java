package com.elralio.smarthome.support.util;

/**
 * IP地址转换
 */
public class NetgearIpAddressTranfer {

    /**
     * An address as Android keeps it in an int (DhcpInfo, WifiInfo: the first byte lowest) to its
     * dotted form, so 0x0101A8C0 gives "192.168.1.1".
     */
    public static String long2ip(long ip) {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}
