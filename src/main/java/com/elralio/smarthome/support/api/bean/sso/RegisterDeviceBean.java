/*
 * Carries only the terminalId returned by terminal registration.
 */
package com.elralio.smarthome.support.api.bean.sso;

/**
 * 终端注册结果
 */
public class RegisterDeviceBean {
    public String terminalId;
}
