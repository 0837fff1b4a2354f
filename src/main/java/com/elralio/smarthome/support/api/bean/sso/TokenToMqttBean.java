/*
 * Pairs the token check state with MqttInfoBean connection settings.
 */
package com.elralio.smarthome.support.api.bean.sso;

/**
 * token换取MQTT信息
 * state 0: token有效
 */
public class TokenToMqttBean {
    public int state;
    public MqttInfoBean mqttInfo;
}
