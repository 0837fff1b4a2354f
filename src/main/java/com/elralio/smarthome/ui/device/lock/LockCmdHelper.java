package com.elralio.smarthome.ui.device.lock;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the door locks, as JSON text for PublishHelper.publishRequest.
 */
public class LockCmdHelper {

    /**
     * 远程开锁:
     * <pre>
     * {"thingId": "...", "identifier": "unlock", "args": {"password": "123456"}}
     * </pre>
     * A null password leaves it out ({"args": {}}): the account's own right to the lock opens it.
     * The lock answers with the event LockOpenNotification, keyType 5 (remote), state 1 or 0.
     */
    public static String createUnlockCmd(String deviceId, String password) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "unlock");
        JSONObject args = new JSONObject();
        if (password != null) {
            args.put("password", password);
        }
        data.put("args", args);
        return data.toJSONString();
    }
}
