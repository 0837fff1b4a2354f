package com.elralio.smarthome.ui.device.gateway.add.helper;

/**
 * 网关版本信息（ZTGatewayHelper.getVersionInfo）
 * isinit 1: the gateway has been initialised already.
 */
public class ZTGatewayInfoBean {
    public String sn;
    public int isinit;
}
