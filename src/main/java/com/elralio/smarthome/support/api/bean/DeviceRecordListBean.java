/*
 * One page of alarm records: page number, page size, total count and the records.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.List;

/**
 * 报警记录分页
 */
public class DeviceRecordListBean {
    public int pageNum;
    public int pageSize;
    public int total;
    public List<DeviceRecordBean> records;
}
