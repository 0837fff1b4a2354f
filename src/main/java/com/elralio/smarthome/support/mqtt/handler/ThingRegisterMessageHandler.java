package com.elralio.smarthome.support.mqtt.handler;

import com.elralio.smarthome.support.event.ThingRegisterEvent;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.parser.IDataMessageHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * Data messages with method "register": a gateway names one of its child devices, in answer to
 * requestChildThings (MQTTCmdHelper.createSearchChildThing) or when a device joins it:
 * {"thingId": child, "method": "register", "parentThing": gateway, "productCode": type}.
 * Posts a ThingRegisterEvent; the gateway screens add the child to their lists.
 */
public class ThingRegisterMessageHandler implements IDataMessageHandler {

    private static final String METHOD_REGISTER = "register";

    @Override
    public boolean parseMessage(MqttDataBean message) {
        if (!METHOD_REGISTER.equals(message.method)) {
            return false;
        }
        ThingRegisterEvent event = new ThingRegisterEvent();
        event.thingId = message.thingId;
        event.parentThing = message.parentThing;
        event.productCode = message.productCode;
        EventBus.getDefault().post(event);
        return true;
    }
}
