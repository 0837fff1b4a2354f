/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2), which is a camera maker's SDK and not served:
 * only what the camera lock screen calls. Result of an asynchronous SDK call: 0 is success.
 */
package com.wulian.sdk.android.ipc.rtcv2;

public interface IPCResultCallBack {
    void getResult(int result);
}
