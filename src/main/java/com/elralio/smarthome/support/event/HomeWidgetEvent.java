package com.elralio.smarthome.support.event;

/**
 * 首页组件配置变化通知
 * <p>
 * action 0: the widget list was saved, the home page reloads it.
 */
public class HomeWidgetEvent {

    public int action;

    public HomeWidgetEvent(int action) {
        this.action = action;
    }
}
