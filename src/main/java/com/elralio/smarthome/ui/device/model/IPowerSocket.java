package com.elralio.smarthome.ui.device.model;

/**
 * 设备模型：插座。DeviceInfoMap binds device types to this model by its class.
 */
public interface IPowerSocket {
}
