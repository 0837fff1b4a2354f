package com.elralio.smarthome.ui.device.lock;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the camera lock (LC_KS), as JSON text for
 * PublishHelper.publishRequest.
 */
public class WLLockCmdHelper {

    /**
     * 摄像头开关: switches the lock's camera on (1) or off (0):
     * <pre>
     * {"thingId": "...", "identifier": "cameraPowerSwitch", "args": {"open": 1}}
     * </pre>
     * The lock answers with the event CameraStatusNotification {"open": 1 or 0}; once switched on
     * and registered with its SIP server, CameraRegisterNotification follows.
     */
    public static String createCameraPowerSwitchCmd(String deviceId, int on) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "cameraPowerSwitch");
        JSONObject args = new JSONObject();
        args.put("open", on);
        data.put("args", args);
        return data.toJSONString();
    }

    /**
     * 远程开锁 with the lock's password and the one-time seed from LockApiUnit.getCameraLockSeed:
     * <pre>
     * {"thingId": "...", "identifier": "unlock", "args": {"password": "123456", "seed": "..."}}
     * </pre>
     * The lock answers with the event LockOpenNotification, keyType 5 (remote), state 1 or 0.
     */
    public static String createUnlockCmd(String deviceId, String password, String seed) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "unlock");
        JSONObject args = new JSONObject();
        args.put("password", password);
        args.put("seed", seed);
        data.put("args", args);
        return data.toJSONString();
    }
}
