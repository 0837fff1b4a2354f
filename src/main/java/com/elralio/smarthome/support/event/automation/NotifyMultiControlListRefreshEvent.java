/*
 * Marker event with no data; its arrival alone is the signal.
 */
package com.elralio.smarthome.support.event.automation;

/**
 * 通知刷新多控列表
 */

public class NotifyMultiControlListRefreshEvent {

    public NotifyMultiControlListRefreshEvent() {

    }

}
