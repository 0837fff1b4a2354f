/*
 * Carries no data, so any one instance means the same thing.
 */
package com.elralio.smarthome.support.event.automation;

/**
 * 通知刷新场景列表
 */
public class NotifySceneListRefreshEvent {

    public NotifySceneListRefreshEvent() {

    }

}
