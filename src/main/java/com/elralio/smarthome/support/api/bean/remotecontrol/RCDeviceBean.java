package com.elralio.smarthome.support.api.bean.remotecontrol;

/**
 * The device id that the cloud gives a remote control made from a matched code library, to be
 * bound under its infrared hub: {"deviceId": "..."}.
 */
public class RCDeviceBean {
    public String deviceId;
}
