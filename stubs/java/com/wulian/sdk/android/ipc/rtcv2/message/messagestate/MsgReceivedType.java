/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): the kinds of message that arrive during a call
 * (IPCOnReceivedMsgEvent), by their numeric ids: the call's received-byte count (speed) and its
 * DQ (quality) information.
 */
package com.wulian.sdk.android.ipc.rtcv2.message.messagestate;

public enum MsgReceivedType {
    HANDLE_RTC_CALL_SPEED_TYPE(1),
    HANDLE_RTC_CALL_DQ_TYPE(2);

    private final int id;

    MsgReceivedType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The type with this id, null for an id the SDK does not know. */
    public static MsgReceivedType getMsgReceivedTypeByID(int id) {
        for (MsgReceivedType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
