/*
 * uId and secretKey feed the cloud AES key described in CipherUtil; mqttInfo configures MQTT.
 */
package com.elralio.smarthome.support.api.bean.sso;

/**
 * 登录（注册）结果
 */
public class RegisterPhoneBean {
    public String uId;
    public String token;
    public String secretKey;
    public MqttInfoBean mqttInfo;
}
