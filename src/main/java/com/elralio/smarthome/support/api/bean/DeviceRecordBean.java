/*
 * Holds one device history record as read from JSON, including alarm and scene fields, and turns
 * its timeStamp into date, time and date-time strings through DateUtil, caching each one. Fields
 * marked serialize = false are display state that fastjson leaves out when it writes the object.
 */
package com.elralio.smarthome.support.api.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.elralio.smarthome.support.util.DateUtil;

public class DeviceRecordBean {
    public String thingId;
    public String procuctCode;
    public String thingName;
    public String eventId;
    public String args;
    @JSONField(serialize = false)
    public Object argsObj;
    public long timeStamp;
    @JSONField(serialize = false)
    private String dateTime;
    @JSONField(serialize = false)
    private String time;
    @JSONField(serialize = false)
    private String date;
    @JSONField(serialize = false)
    public boolean isShowDate;
    @JSONField(serialize = false)
    public boolean isShowBottom;
    public String alarmId;
    public String alarmCode;
    public String alarmMessage;
    public String alarmTitle;

    public String sceneId;
    public String sceneName;
    public int sceneType;

    public DeviceRecordBean() {
        super();
        this.isShowDate = false;
        this.isShowBottom = false;
    }

    /**
     * Presets date, so getDate returns this string and never reads timeStamp; time and dateTime
     * are still derived when first asked for.
     */
    public DeviceRecordBean(String date) {
        this();
        this.date = date;
    }


    /**
     * Formats once and caches the result, so a later change to timeStamp is not reflected.
     * timeStamp is multiplied by 1000 before formatting, e.g. 1500 is passed as 1500000; the
     * product is a long, so it does not overflow int.
     */
    public String getDate() {
        if (date == null) {
            date = DateUtil.getRecordDateString(timeStamp * 1000);
        }
        return date;
    }

    public String getTime() {
        if (time == null) {
            time = DateUtil.getRecordTimeString(timeStamp * 1000);
        }
        return time;
    }

    /**
     * Caches in the same way as getDate, but uses the combined date-time format.
     */
    public String getDateTime() {
        if (dateTime == null) {
            dateTime = DateUtil.getRecordDateTimeString(timeStamp * 1000);
        }
        return dateTime;
    }
}
