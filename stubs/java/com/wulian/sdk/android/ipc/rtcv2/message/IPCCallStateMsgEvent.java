/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): posted on the default EventBus when the state of
 * the video call changes (ids of MsgCallState).
 */
package com.wulian.sdk.android.ipc.rtcv2.message;

public class IPCCallStateMsgEvent {
    private final int callState;

    public IPCCallStateMsgEvent(int callState) {
        this.callState = callState;
    }

    public int getCallState() {
        return callState;
    }
}
