/*
 * Handles gateway data messages by their identifier. Only "ModifyPasswordNotification" is
 * consumed: it becomes a DeviceModifyPasswordEvent that is posted on the default EventBus.
 * parseMessage returns true when it took the message. It returns false for any other identifier
 * and for a null one, so the caller can try another handler.
 */
package com.elralio.smarthome.support.mqtt.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.support.event.DeviceModifyPasswordEvent;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.parser.IDataMessageHandler;

import org.greenrobot.eventbus.EventBus;

public class GatewayMessageHandler implements IDataMessageHandler {
    @Override
    public boolean parseMessage(MqttDataBean message) {
        if (message.identifier != null) {
            switch (message.identifier) {
                case "ModifyPasswordNotification":
                    onModifyPasswordEvent(message);
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    private void onModifyPasswordEvent(MqttDataBean message) {
        DeviceModifyPasswordEvent event = new DeviceModifyPasswordEvent();
        event.thingId = message.thingId;
        JSONObject jsonObject = JSON.parseObject(message.args);
        // A status of 0 maps to action 0, and any other value, such as 3, maps to action 1. If
        // args has no status, unboxing the null Integer throws.
        int status = jsonObject.getInteger("status");
        if (status == 0) {
            event.action = 0;
        } else {
            event.action = 1;
        }
        EventBus.getDefault().post(event);
    }
}
