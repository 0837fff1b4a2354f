/*
 * Describes one action slot in an automation template, with the candidate devices and arguments
 * kept as raw fastjson JSON.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AutomationTemplateDetailActionItemBean {
    /**
     * 动作标识符
     */
    public String uri;
    /**
     * 动作名称
     */
    public String tempLate_name;
    /**
     * 设备列表
     */
    public JSONArray things;
    /**
     * 参数
     */
    public JSONObject args;
    /**
     * 可用设备数量
     */
    public int thingTotal;

    public String identifier;
    public String product_name;
    public String product;
}
