package com.elralio.smarthome.support.event;

/**
 * 常用设备变化通知
 * <p>
 * action 0: the hot device list was saved, screens showing it reload it.
 */
public class HotDeviceEvent {

    public int action;

    public HotDeviceEvent(int action) {
        this.action = action;
    }
}
