package com.elralio.smarthome.support.mqtt;

import com.elralio.smarthome.support.mqtt.parser.IMessageParser;

/**
 * One subscribed MQTT topic and the parser that its messages go to.
 */
public class Topic {
    public String topic;
    public IMessageParser parser;

    public Topic(String topic, IMessageParser parser) {
        this.topic = topic;
        this.parser = parser;
    }
}
