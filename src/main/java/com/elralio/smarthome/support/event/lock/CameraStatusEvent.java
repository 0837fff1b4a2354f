package com.elralio.smarthome.support.event.lock;

/**
 * 摄像头开关结果: the camera of lock thingId answered a power switch; open 1 is on, 0 off (or a
 * power-on that failed).
 */
public class CameraStatusEvent {
    public String thingId;
    public int open;
}
