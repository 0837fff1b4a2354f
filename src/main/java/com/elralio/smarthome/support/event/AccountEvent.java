package com.elralio.smarthome.support.event;

/**
 * 账号信息变化通知
 * <p>
 * action 1: the stored account information changed, screens showing it redraw.
 */
public class AccountEvent {

    public int action;

    public AccountEvent(int action) {
        this.action = action;
    }
}
