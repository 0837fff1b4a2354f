package com.elralio.smarthome.support.api.bean;

/**
 * 设备绑定信息
 * flag 1: 已被uid绑定
 */
public class CheckBindBean {
    public String uid;
    public int flag;
    public String phone;

    /**
     * The binder's phone with its middle four digits masked: 13812345678 gives 138****5678.
     * A number too short to mask is returned as it is.
     */
    public String getAnonymousPhone() {
        if (phone == null || phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
