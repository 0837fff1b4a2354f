package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.AutomationBean;

/**
 * 场景变化通知
 * <p>
 * action 2: the hot scenes were changed (bean is null); action 3: bean was deleted.
 */
public class AutomationEvent {

    public int action;
    public AutomationBean bean;

    public AutomationEvent(int action, AutomationBean bean) {
        this.action = action;
        this.bean = bean;
    }
}
