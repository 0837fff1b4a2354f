/*
 * Plain holder for one decoded MQTT data message. args stays a raw JSON string that each handler
 * parses for itself.
 */
package com.elralio.smarthome.support.mqtt.bean;

public class MqttDataBean {

    public String thingId;
    public String method;
    public String type;
    public String productCode;
    public String parentThing;
    public String name;
    public String identifier;
    public String args;
    public String extraData;
    public long timeStamp;
}
