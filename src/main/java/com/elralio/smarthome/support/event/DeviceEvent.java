package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.device.Device;

/**
 * 设备变化通知
 * <p>
 * action 0: the device cache was refreshed as a whole (device may be null);
 * action 1: one device changed (alias, reported properties, online status), device is it;
 * action 3: a device was removed from the cache, device is the removed one.
 */
public class DeviceEvent {

    public int action;
    public Device device;

    public DeviceEvent(int action, Device device) {
        this.action = action;
        this.device = device;
    }
}
