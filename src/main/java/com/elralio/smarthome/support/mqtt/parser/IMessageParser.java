package com.elralio.smarthome.support.mqtt.parser;

/**
 * Handles the payloads that arrive on one MQTT topic. MQTTManager calls it on the main thread
 * with the payload as received (still encoded by CipherUtil).
 */
public interface IMessageParser {
    void parseMessage(String message);
}
