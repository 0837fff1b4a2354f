package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;

/**
 * 记录通知
 * <p>
 * action 0: the home page's latest records were fetched (deviceRecordListBean);
 * action 1: one new alarm record arrived (deviceRecordBean).
 */
public class RecordEvent {

    public int action;
    public DeviceRecordListBean deviceRecordListBean;
    public DeviceRecordBean deviceRecordBean;

    public RecordEvent(int action, DeviceRecordListBean deviceRecordListBean) {
        this.action = action;
        this.deviceRecordListBean = deviceRecordListBean;
    }

    public RecordEvent(int action, DeviceRecordBean deviceRecordBean) {
        this.action = action;
        this.deviceRecordBean = deviceRecordBean;
    }
}
