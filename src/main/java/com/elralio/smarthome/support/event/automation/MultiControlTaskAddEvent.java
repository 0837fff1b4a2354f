/*
 * Event carrying newly added multi-control subtasks together with the gateway ID they belong to;
 * the list reference is stored as passed, not copied.
 */
package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.MultiControlTaskBean;

import java.util.List;

/**
 * 多控子任务添加回调
 */
public class MultiControlTaskAddEvent {

    public String gatewayId;
    public List<MultiControlTaskBean> list;

    public MultiControlTaskAddEvent(String gatewayId, List<MultiControlTaskBean> list) {
        this.gatewayId = gatewayId;
        this.list = list;
    }
}
