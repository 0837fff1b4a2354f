/*
 * Wraps one DeviceRecordListBean page of alarm records; the constructor stores the reference as
 * given, null included.
 */
package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;

/**
 * 报警信息概要通知
 */
public class AlarmRecordEvent {

    public DeviceRecordListBean deviceRecordListBean;

    public AlarmRecordEvent(DeviceRecordListBean deviceRecordListBean) {
        this.deviceRecordListBean = deviceRecordListBean;
    }
}
