/*
 * Event carrying a list of new automation conditions together with which of the three kinds they
 * are.
 */
package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.ConditionBean;

import java.util.List;

public class ConditionAddEvent {

    public static final int CONDITION_TYPE_TIME = 0;
    public static final int CONDITION_TYPE_DEVICE = 1;
    public static final int CONDITION_TYPE_SCENE = 2;

    public List<ConditionBean> list;
    public int conditionType = CONDITION_TYPE_TIME;//用于区分添加的是时间、设备还是场景条件

    /**
     * Stores the list reference as passed, without copying, and the type without any range check,
     * so the field's default of CONDITION_TYPE_TIME is always overwritten.
     */
    public ConditionAddEvent(List<ConditionBean> list, int type) {
        this.list = list;
        this.conditionType = type;
    }
}
