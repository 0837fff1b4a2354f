package com.elralio.smarthome.support.mqtt.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.lock.BackLockEvent;
import com.elralio.smarthome.support.event.lock.CameraRegisterEvent;
import com.elralio.smarthome.support.event.lock.CameraStatusEvent;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.parser.IDataMessageHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * Events of the door locks ("method": "event"), by identifier:
 * <ul>
 * <li>"LockOpenNotification", args {"keyType": 5, "keyId": "01", "state": 1}: the lock was opened
 * (state 1) or failed to open (0) with a key of that type; posts a LockOpenEvent.</li>
 * <li>"BackLockNotification", args {"state": 1}: the back lock was turned on (1) or off (0); the
 * state goes into the cached device's reported BackLockState, then a BackLockEvent is posted.</li>
 * <li>"CameraStatusNotification", args {"open": 1}: the camera of a camera lock was switched on
 * (1) or off / failed to switch on (0); posts a CameraStatusEvent.</li>
 * <li>"CameraRegisterNotification": the camera has registered its SIP account; posts a
 * CameraRegisterEvent.</li>
 * </ul>
 */
public class LockMessageHandler implements IDataMessageHandler {
    @Override
    public boolean parseMessage(MqttDataBean message) {
        if (message.identifier == null) {
            return false;
        }
        switch (message.identifier) {
            case "LockOpenNotification":
                onLockOpen(message);
                break;
            case "BackLockNotification":
                onBackLock(message);
                break;
            case "CameraStatusNotification":
                onCameraStatus(message);
                break;
            case "CameraRegisterNotification":
                CameraRegisterEvent registerEvent = new CameraRegisterEvent();
                registerEvent.thingId = message.thingId;
                EventBus.getDefault().post(registerEvent);
                break;
            default:
                return false;
        }
        return true;
    }

    private void onLockOpen(MqttDataBean message) {
        JSONObject args = parseArgs(message);
        LockOpenEvent event = new LockOpenEvent();
        event.thingId = message.thingId;
        event.keyType = args.getIntValue("keyType");
        event.keyId = args.getString("keyId");
        event.state = args.getIntValue("state");
        EventBus.getDefault().post(event);
    }

    private void onBackLock(MqttDataBean message) {
        JSONObject args = parseArgs(message);
        Device device = MainApplication.getApplication().getDeviceCache().get(message.thingId);
        if (device != null && args.containsKey("state")) {
            ThingData.Metadata metadata = device.getThingData().getProperties().getMetadata();
            JSONObject reported = metadata.getReported() == null ? null : JSON.parseObject(metadata.getReported());
            if (reported == null) {
                reported = new JSONObject();
            }
            JSONObject backLockState = new JSONObject();
            backLockState.put("value", args.getIntValue("state"));
            reported.put("BackLockState", backLockState);
            metadata.setReported(reported.toJSONString());
        }
        BackLockEvent event = new BackLockEvent();
        event.thingId = message.thingId;
        EventBus.getDefault().post(event);
    }

    private void onCameraStatus(MqttDataBean message) {
        JSONObject args = parseArgs(message);
        CameraStatusEvent event = new CameraStatusEvent();
        event.thingId = message.thingId;
        event.open = args.getIntValue("open");
        EventBus.getDefault().post(event);
    }

    private JSONObject parseArgs(MqttDataBean message) {
        JSONObject args = message.args == null ? null : JSON.parseObject(message.args);
        return args == null ? new JSONObject() : args;
    }
}
