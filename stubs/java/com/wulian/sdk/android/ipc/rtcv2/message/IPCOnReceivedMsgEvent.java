/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): posted on the default EventBus for a message
 * received during the call; rtcType is an id of MsgReceivedType, message its text (for the speed
 * type, the call's cumulative received-byte count).
 */
package com.wulian.sdk.android.ipc.rtcv2.message;

public class IPCOnReceivedMsgEvent {
    private final int rtcType;
    private final String message;

    public IPCOnReceivedMsgEvent(int rtcType, String message) {
        this.rtcType = rtcType;
        this.message = message;
    }

    public int getRtcType() {
        return rtcType;
    }

    public String getMessage() {
        return message;
    }
}
