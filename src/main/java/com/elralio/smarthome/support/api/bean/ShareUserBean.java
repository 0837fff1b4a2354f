/*
 * Holds a user entry in a share list, either a plain user or a manager, and chooses which name to
 * show from three fields.
 */
package com.elralio.smarthome.support.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ShareUserBean implements Serializable {
    public String phone, nickname, uId, avatar, nick;
    /**
     * Defaults to TYPE_USER; TYPE_MANAGER is the only other value defined here.
     */
    public int type = TYPE_USER;

    public static final int TYPE_USER = 0;
    public static final int TYPE_MANAGER = 1;


    public ShareUserBean() {
    }

    /**
     * Copies userBean.nick into nickname, not into nick. A null userBean leaves every field null
     * and type at TYPE_USER.
     */
    public ShareUserBean(UserBean userBean) {
        if (userBean != null) {
            this.phone = userBean.phone;
            this.nickname = userBean.nick;
            this.uId = userBean.uId;
            this.avatar = userBean.avatar;
        }
    }

    /**
     * Tries nick, then nickname, then phone, skipping null or empty values; if all three are
     * empty, it returns phone as it is.
     */
    public String getNickname() {
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        } else if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        } else {
            return phone;
        }
    }
}
