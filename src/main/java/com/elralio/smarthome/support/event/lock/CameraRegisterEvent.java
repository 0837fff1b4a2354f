package com.elralio.smarthome.support.event.lock;

/**
 * 摄像头注册通知: the camera of lock thingId has registered its SIP account and can take a call.
 */
public class CameraRegisterEvent {
    public String thingId;
}
