package com.elralio.smarthome.support.mqtt.parser;

import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;

/**
 * A handler that DataMessageParser offers every data message to, in turn. It returns true when
 * it took the message, which ends the offer.
 */
public interface IDataMessageHandler {
    boolean parseMessage(MqttDataBean message);
}
