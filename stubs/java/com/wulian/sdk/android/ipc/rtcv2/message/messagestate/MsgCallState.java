/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): the states of a video call that
 * IPCCallStateMsgEvent reports, by their numeric ids.
 */
package com.wulian.sdk.android.ipc.rtcv2.message.messagestate;

public enum MsgCallState {
    STATE_ESTABLISHED(1),
    STATE_TERMINATED(2),
    STATE_VIDEO_INCOMING(3);

    private final int id;

    MsgCallState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The state with this id, null for an id the SDK does not know. */
    public static MsgCallState getMsgCallState(int id) {
        for (MsgCallState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        return null;
    }
}
