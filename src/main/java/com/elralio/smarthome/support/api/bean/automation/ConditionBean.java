/*
 * Describes one automation condition, chosen by uri, as either a device property check or a time
 * window.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class ConditionBean {
    public static final String Property = "condition/thing/property";
    /**
     * With TimeRange, startTime, endTime and timezoneID are the fields that apply.
     */
    public static final String TimeRange = "condition/timeRange";

    public String uri;
    /**
     * ConditionTimeRange字段
     * 开始时间
     */
    public String startTime;
    /**
     * ConditionTimeRange字段
     * 结束时间
     */
    public String endTime;
    /**
     * ConditionTimeRange字段
     * 时区ID
     */
    public String timezoneID = "Asia/Shanghai";
}
