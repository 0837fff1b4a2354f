/*
 * Describes one trigger slot in an automation template, with candidate devices and comparison
 * options kept as raw JSON arrays.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSONArray;

public class AutomationTemplateDetailTriggerItemBean {
    /**
     * 触发器标识符
     */
    public String uri;
    /**
     * 触发器名称
     */
    public String tempLate_name;
    /**
     * 设备列表
     */
    public JSONArray things;
    /**
     * compares is an untyped array of comparison entries.
     */
    public JSONArray compares;
    /**
     * 可用设备数量
     */
    public int thingTotal;

    public String identifier;
    public String product_name;
    public String product;
}
