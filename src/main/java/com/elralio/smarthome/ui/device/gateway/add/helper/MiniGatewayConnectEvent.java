package com.elralio.smarthome.ui.device.gateway.add.helper;

/**
 * 迷你网关配网连接的进展（EventBus）
 * <p>
 * action 1: the MQTT connection to the gateway's broker; action 2: the gateway answered the
 * handshake; action 3: the gateway took the Wi-Fi settings. result 0 is success, anything else a
 * failure (-1: no answer in time).
 */
public class MiniGatewayConnectEvent {
    public static final int ACTION_CONNECT = 1;
    public static final int ACTION_HANDSHAKE = 2;
    public static final int ACTION_SET_WIFI = 3;

    public int action;
    public int result;

    public MiniGatewayConnectEvent(int action, int result) {
        this.action = action;
        this.result = result;
    }
}
