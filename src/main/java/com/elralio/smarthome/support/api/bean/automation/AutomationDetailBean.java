/*
 * Holds the full definition of an automation scene: its triggers, conditions and actions, plus
 * name, icon and flags. The getters swap null containers for empty ones and store them, so callers
 * can add items safely.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class AutomationDetailBean {
    /**
     * 场景唯一标识符
     */
    public String sceneId;
    /**
     * 场景名称
     */
    public String name;
    /**
     * 场景描述
     */
    public String description;
    /**
     * 场景Icon链接
     */
    public String icon;
    /**
     * 场景触发器列表
     */
    public TriggerListBean triggers;
    /**
     * 场景条件列表
     */
    public ConditionListBean conditions;
    /**
     * 场景动作列表
     */
    public List<ActionBean> actions;
    /**
     * 场景是否启用
     * 默认启用
     */
    public int enable = 1;

    /**
     * 场景类型
     */
    public int sceneType;

    /**
     * serialize = false keeps fastjson from writing this getter; the public triggers field is
     * still written, and stays null unless this getter has run.
     */
    @JSONField(serialize = false)
    public TriggerListBean getTriggers() {
        if (triggers == null) {
            triggers = new TriggerListBean();
        }
        return triggers;
    }

    @JSONField(serialize = false)
    public ConditionListBean getConditions() {
        if (conditions == null) {
            conditions = new ConditionListBean();
        }
        return conditions;
    }

    /**
     * Stores a new empty list when actions is null, so later additions change this bean's list.
     */
    @JSONField(serialize = false)
    public List<ActionBean> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }
}
