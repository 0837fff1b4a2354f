/*
 * Event object telling receivers which gesture password action happened, using the three ACTION
 * constants.
 */
package com.elralio.smarthome.support.event;

/**
 * 手势密码创建/更新/删除通知事件
 */

public class GesturePasswordEvent {

    public static final int ACTION_CREATE = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;

    /**
     * Not checked against the constants; any int is stored as given.
     */
    public int action;

    public GesturePasswordEvent(int action) {
        this.action = action;
    }
}
