package com.elralio.smarthome.support.api.bean.sso;

/**
 * 第三方绑定状态
 * bindState 0: 未绑定，其他: 已绑定
 */
public class BindStateBean {
    public int bindState;
}
