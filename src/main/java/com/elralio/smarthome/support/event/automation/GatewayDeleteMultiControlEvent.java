/*
 * Callback payload with only IDs and a message; unlike the add, get and update events it has no
 * task list.
 */
package com.elralio.smarthome.support.event.automation;

/**
 * 网关删除多控回调
 */
public class GatewayDeleteMultiControlEvent {

    public String thingId;
    public String controllerId;
    public String msg;

}
