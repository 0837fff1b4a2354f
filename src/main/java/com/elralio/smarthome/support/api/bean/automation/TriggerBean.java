/*
 * Describes one automation trigger, whose uri picks the kind: timer, weather, device property,
 * device event or a user-defined one. Only the fields for that kind are meant to be filled, and
 * the localized fields hold display text next to the values sent to the server.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TriggerBean implements Serializable {
    /**
     * Values for uri; each one decides which group of fields below applies.
     */
    public static final String Timer = "trigger/timer";
    public static final String Weather = "trigger/weather";
    public static final String Property = "trigger/thing/property";
    public static final String Event = "trigger/thing/event";
    public static final String UserDefined = "trigger/thing/userDefined";
    /**
     * trigger标识符，不同类型的trigger，其值不同
     * 定时器：trigger/timer
     * 天气：trigger/weather
     */
    public String uri;

    /**
     * Timer字段
     * cron表达式
     */
    public String cron;
    /**
     * Timer字段
     * cron表达式的类型
     */
    public String cronType = "linux";
    /**
     * Timer字段
     * 时区ID
     */
    public String timezoneID = "Asia/Shanghai";


    /**
     * Property Event字段
     * 产品key
     */
    public String productKey;
    /**
     * Property Event字段
     * iotId
     */
    public String iotId;
    /**
     * Property Event字段
     * 设备名称
     */
    public String deviceName;
    /**
     * Property Event字段
     * 标识符
     */
    public String identifier;
    /**
     * Property Event字段
     * 比较类型
     */
    public String compareType;
    /**
     * Property Event字段
     * 比较值
     */
    public String compareValue;

    /**
     * property字段
     */
    public List<CompareBean> compares;

    /**
     * 天气字段
     * 城市编码
     */
    public String cityCode;

    /**
     * 自用字段
     * 本地化的属性名称
     */
    public String localizedPropertyName;

    /**
     * 自用字段
     * 本地化的比较值名称
     */
    public String localizedCompareValueName;
    /**
     * 自用字段
     * 本地化的产品名称
     */
    public String localizedProductName;
    /**
     * 定时器重复标识
     */
    public int repeatFlag;

    public String thingId;

    public String des;
    public String propertyName;
    public String deviceNickName;


    /**
     * Stores an empty list when compares is null, so comparisons added through this getter stay on
     * the trigger.
     */
    public List<CompareBean> getCompares() {
        if (compares == null) {
            compares = new ArrayList<>();
        }
        return compares;
    }
}
