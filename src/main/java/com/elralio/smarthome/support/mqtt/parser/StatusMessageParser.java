package com.elralio.smarthome.support.mqtt.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.log.WLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Messages on biz/user/calvarex/{userId}/status: a device went online or offline.
 * <p>
 * Payload: CipherUtil-encoded text of one JSON object:
 * <pre>
 * {"thingId": "dev01", "status": 1, "timeStamp": 1700000000000}
 * </pre>
 * status is Device.status: 0 offline, 1 online. The cached device takes it and DeviceEvent(1,
 * device) is posted; a device that is not in DeviceCache is ignored.
 */
public class StatusMessageParser implements IMessageParser {

    private static final String TAG = "StatusMessageParser";

    @Override
    public void parseMessage(String message) {
        String json = CipherUtil.decodeCloudMessage(message);
        WLog.i(TAG, "收到mqtt status消息：" + json);
        if (json == null) {
            return;
        }
        try {
            JSONObject object = JSON.parseObject(json);
            if (object == null || !object.containsKey("status")) {
                return;
            }
            Device device = MainApplication.getApplication().getDeviceCache().get(object.getString("thingId"));
            if (device == null) {
                return;
            }
            device.status = object.getIntValue("status");
            EventBus.getDefault().post(new DeviceEvent(1, device));
        } catch (Exception e) {
            WLog.e(TAG, "bad status message", e);
        }
    }
}
