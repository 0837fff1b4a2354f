/*
 * Event pairing one of three ACTION constants with a multi-control bean, telling receivers what
 * changed.
 */
package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.MultiControlBean;

/**
 * 多控变更回调
 */

public class MultiControlEvent {

    public static final int ACTION_UPDATE_ONE = 1;
    public static final int ACTION_UPDATE_ALL = 2;
    public static final int ACTION_DELETE_ONE = 3;

    public int action;
    public MultiControlBean bean;

    /**
     * Neither argument is validated; the action is stored even if it matches no constant, and the
     * bean may be null.
     */
    public MultiControlEvent(int action, MultiControlBean bean) {
        this.action = action;
        this.bean = bean;
    }

}
