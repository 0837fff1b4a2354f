package com.elralio.smarthome.support.api.bean;

import com.elralio.smarthome.support.device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表
 */
public class DeviceListBean {
    public List<Device> things;

    /**
     * Never null: an absent list becomes an empty list stored on the bean.
     */
    public List<Device> getThings() {
        if (things == null) {
            things = new ArrayList<>();
        }
        return things;
    }
}
