package com.elralio.smarthome.support.event;

/**
 * 子设备注册通知
 * <p>
 * A gateway reported one of its child devices (after a requestChildThings query, or when a new
 * device joined it): thingId is the child, parentThing the gateway, productCode the child's type.
 */
public class ThingRegisterEvent {

    public String thingId;
    public String parentThing;
    public String productCode;

}
