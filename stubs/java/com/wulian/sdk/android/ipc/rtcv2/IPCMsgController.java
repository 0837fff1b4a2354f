/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2): messages to a camera over the SIP channel. Here
 * it only records the heartbeat the app asks the doorbell camera to keep, by camera.
 */
package com.wulian.sdk.android.ipc.rtcv2;

import java.util.HashMap;
import java.util.Map;

public class IPCMsgController {
    private static final Map<String, Integer> heartBeats = new HashMap<>();

    /** Asks camera cameraId (at deviceDomain) to send its notify heartbeat every seconds. */
    public static synchronized void MsgWulianBellQueryNotifyHeartBeat(String cameraId, String deviceDomain, int seconds) {
        heartBeats.put(cameraId + "@" + deviceDomain, seconds);
    }

    /** The heartbeat interval last asked of the camera, null if none. */
    public static synchronized Integer getHeartBeat(String cameraId, String deviceDomain) {
        return heartBeats.get(cameraId + "@" + deviceDomain);
    }
}
