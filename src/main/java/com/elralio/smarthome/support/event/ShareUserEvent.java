package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.ShareUserBean;

/**
 * 分享用户变化通知
 * <p>
 * action 0: a device or scene was shared with user, the share user lists reload.
 */
public class ShareUserEvent {

    public int action;
    public ShareUserBean user;

    public ShareUserEvent(int action, ShareUserBean user) {
        this.action = action;
        this.user = user;
    }
}
