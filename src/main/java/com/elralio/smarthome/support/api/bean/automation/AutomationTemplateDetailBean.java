/*
 * Holds an automation template's trigger, condition and action slots. Conditions stay as raw
 * JSONObject entries, while triggers and actions are typed beans.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class AutomationTemplateDetailBean {
    public int sceneTemplateCode;
    public int sceneType;
    public List<AutomationTemplateDetailTriggerItemBean> triggerTemplates;
    public List<JSONObject> conditionTemplates;
    public List<AutomationTemplateDetailActionItemBean> actionTemplates;

    /**
     * The getters are excluded from serialization, so only the public lists are written. Each
     * getter stores an empty list when its field is null.
     */
    @JSONField(serialize = false)
    public List<AutomationTemplateDetailTriggerItemBean> getTriggerTemplates() {
        if (triggerTemplates == null) {
            triggerTemplates = new ArrayList<>();
        }
        return triggerTemplates;
    }

    /**
     * Condition templates have no typed bean, so items are JSONObject values.
     */
    @JSONField(serialize = false)
    public List<JSONObject> getConditionTemplates() {
        if (conditionTemplates == null) {
            conditionTemplates = new ArrayList<>();
        }
        return conditionTemplates;
    }

    @JSONField(serialize = false)
    public List<AutomationTemplateDetailActionItemBean> getActionTemplates() {
        if (actionTemplates == null) {
            actionTemplates = new ArrayList<>();
        }
        return actionTemplates;
    }
}
