/*
 * Holds the child devices' ThingData list; each entry carries reported properties and endpoints.
 */
package com.elralio.smarthome.support.api.bean;

import com.elralio.smarthome.support.device.bean.ThingData;

import java.util.List;

/**
 * 子设备属性列表
 */
public class ThingDataListBean {
    public List<ThingData> childThings;
}
