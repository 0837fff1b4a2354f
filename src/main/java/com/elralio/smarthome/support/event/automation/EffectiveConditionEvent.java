/*
 * Event that wraps the currently effective condition list for receivers.
 */
package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.ConditionListBean;

public class EffectiveConditionEvent {

    public ConditionListBean conditionListBean;

    public EffectiveConditionEvent(ConditionListBean conditionListBean) {
        this.conditionListBean = conditionListBean;
        // Replaces a null argument with an empty ConditionListBean, so receivers can read the
        // field without a null check.
        if (conditionListBean == null)
            this.conditionListBean = new ConditionListBean();
    }
}
