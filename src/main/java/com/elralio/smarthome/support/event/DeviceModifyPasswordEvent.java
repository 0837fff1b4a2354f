package com.elralio.smarthome.support.event;

/**
 * 设备修改密码结果通知
 * <p>
 * Fields are assigned after creation: thingId names the device, action is 0 when the device
 * reported success (status 0) and 1 otherwise.
 */
public class DeviceModifyPasswordEvent {

    public String thingId;
    public int action;

}
