/*
 * Serializable third-party account profile: type, openId, unionId, nick, avatar and a string
 * gender code.
 */
package com.elralio.smarthome.support.api.bean.sso;

import java.io.Serializable;

/**
 * 第三方账号信息
 */
public class ThirdPartyInfoBean implements Serializable {
    public String thirdType;
    public String openId;
    public String unionId;
    public String nick;
    public String avatar;
    /**
     * "0" 男，"1" 女
     */
    public String gender;
}
