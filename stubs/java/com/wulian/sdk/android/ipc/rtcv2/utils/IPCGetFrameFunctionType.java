/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): what a captured frame is for. FRAME_MAIN_THUNBNAIL
 * is the last frame kept as the screen's background, FRAME_PLAY_THUMBNAIL a snapshot the user took.
 */
package com.wulian.sdk.android.ipc.rtcv2.utils;

public enum IPCGetFrameFunctionType {
    FRAME_MAIN_THUNBNAIL,
    FRAME_PLAY_THUMBNAIL
}
