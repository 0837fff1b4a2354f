/*
 * Describes one automation action: the kind of operation chosen by its uri, its target device or
 * scene, and property values or service arguments.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSONObject;

public class ActionBean {
    /**
     * Values for uri: set a device property, invoke a device service, or trigger another scene.
     */
    public static final String SetProperty = "action/thing/setProperty";
    public static final String InvokeService = "action/thing/invokeService";
    public static final String SceneTrigger = "action/scene/trigger";

    /**
     * 执行间隔时间
     */
    public int delayTime;
    /**
     * action名称
     */
    public String des;
    /**
     * action唯一标识符
     */
    public String uri;
    /**
     * action所执行服务的标识符
     */
    public String identifier;
    /**
     * action所属的场景Id
     */
    public String sceneId;
    /**
     * action所操作的设备ID
     */
    public String thingId;
    /**
     * action所操作的设备属性
     */
    public String propertyName;
    /**
     * action所设置的属性值
     */
    public String propertyValue;

    /**
     * action状态
     */
    public int status;
    /**
     * action所执行的服务的参数
     */
    public JSONObject args;
}
