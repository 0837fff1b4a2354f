/*
 * Holds a user a device is shared with, copied from a UserBean, and picks the name to show.
 */
package com.elralio.smarthome.support.api.bean;

import android.text.TextUtils;

public class DeviceShareUserBean {
    public String phone, nick, uid, avatar;

    public DeviceShareUserBean(){}

    /**
     * A null userBean leaves all four fields null.
     */
    public DeviceShareUserBean(UserBean userBean) {
        if (userBean != null) {
            this.phone = userBean.phone;
            this.nick = userBean.nick;
            this.uid = userBean.uId;
            this.avatar = userBean.avatar;
        }
    }

    /**
     * Falls back to phone when nick is null or empty.
     */
    public String getNickname() {
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        } else {
            return phone;
        }
    }
}
