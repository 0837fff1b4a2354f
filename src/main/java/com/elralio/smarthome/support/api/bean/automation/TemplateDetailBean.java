/*
 * Holds a template's task type entries and its preset actions.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class TemplateDetailBean {
    public List<TemplateDetailTaskBean> sceneTemplateTypes;
    public List<ActionBean> actions;

    /**
     * Returns sceneTemplateTypes under a shorter name; both getters are left out of serialization
     * and store an empty list when the field is null.
     */
    @JSONField(serialize = false)
    public List<TemplateDetailTaskBean> getTemplateTypes() {
        if (sceneTemplateTypes == null) {
            sceneTemplateTypes = new ArrayList<>();
        }
        return sceneTemplateTypes;
    }

    @JSONField(serialize = false)
    public List<ActionBean> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }
}
