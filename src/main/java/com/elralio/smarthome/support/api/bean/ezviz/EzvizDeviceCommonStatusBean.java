package com.elralio.smarthome.support.api.bean.ezviz;

/**
 * 萤石设备开关状态（镜头遮蔽、指示灯、语音引导、移动侦测）
 */
public class EzvizDeviceCommonStatusBean {
    /**
     * 0 关闭，1 开启
     */
    public int enable;
}
