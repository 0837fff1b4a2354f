package com.elralio.smarthome.ui.device.music;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the MQTT commands of the background-music players, as JSON text for
 * PublishHelper.publishRequest:
 * <pre>
 * {"thingId": "...", "identifier": "set", "args": {"PlayState": 1}}
 * </pre>
 * The args name the reported property that the command sets (MusicData), so the player reports
 * it back under the same name.
 */
public class MusicCmdHelper {

    /**
     * Plays (1) or pauses (0) the music.
     */
    public static String createPlayState(String deviceId, int playState) {
        JSONObject args = new JSONObject();
        args.put("PlayState", playState);
        return createSetCmd(deviceId, args);
    }

    /**
     * Sets the volume, 0 to 100.
     */
    public static String createVolume(String deviceId, int volume) {
        JSONObject args = new JSONObject();
        args.put("Volume", volume);
        return createSetCmd(deviceId, args);
    }

    private static String createSetCmd(String deviceId, JSONObject args) {
        JSONObject data = new JSONObject();
        data.put("thingId", deviceId);
        data.put("identifier", "set");
        data.put("args", args);
        return data.toJSONString();
    }
}
