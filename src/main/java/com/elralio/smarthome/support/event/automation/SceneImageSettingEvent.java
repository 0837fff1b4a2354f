/*
 * Single public field, set by the constructor and still writable afterwards.
 */
package com.elralio.smarthome.support.event.automation;

/**
 * 场景图片选择回调：ImageSelectorFragment 选定的图片链接，null 表示未选。
 */
public class SceneImageSettingEvent {

    public String url;

    public SceneImageSettingEvent(String url) {
        this.url = url;
    }
}
