/*
 * Callback payload whose public fields (IDs, message, task list) are set directly by the sender,
 * as there is only the default constructor.
 */
package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.MultiControlTaskListBean;

/**
 * 网关获取多控回调
 */
public class GatewayGetMultiControlEvent {

    public String thingId;
    public String controllerId;
    public String msg;

    public MultiControlTaskListBean multiControlTaskListBean;

}
