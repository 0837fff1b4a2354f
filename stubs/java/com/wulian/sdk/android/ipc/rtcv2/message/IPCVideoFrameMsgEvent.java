/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): posted on the default EventBus with a frame that
 * IPCController.getRenderFrame captured, and what it was captured for.
 */
package com.wulian.sdk.android.ipc.rtcv2.message;

import android.graphics.Bitmap;

import com.wulian.sdk.android.ipc.rtcv2.utils.IPCGetFrameFunctionType;

public class IPCVideoFrameMsgEvent {
    private final IPCGetFrameFunctionType type;
    private final Bitmap mVideoBitmap;

    public IPCVideoFrameMsgEvent(IPCGetFrameFunctionType type, Bitmap videoBitmap) {
        this.type = type;
        this.mVideoBitmap = videoBitmap;
    }

    public IPCGetFrameFunctionType getType() {
        return type;
    }

    public Bitmap getmVideoBitmap() {
        return mVideoBitmap;
    }
}
