/*
 * Serializable user profile: id, phone, nickname and avatar, all kept as strings.
 */
package com.elralio.smarthome.support.api.bean;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserBean implements Serializable {
    public String uId;
    public String phone;
    public String nick;
    public String avatar;
}
