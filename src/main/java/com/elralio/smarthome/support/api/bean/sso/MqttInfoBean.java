/*
 * Connection settings: host, user and passwd, with port and protocal also kept as strings.
 */
package com.elralio.smarthome.support.api.bean.sso;

/**
 * MQTT连接信息
 */
public class MqttInfoBean {
    public String host;
    public String port;
    public String user;
    public String passwd;
    public String protocal;
}
