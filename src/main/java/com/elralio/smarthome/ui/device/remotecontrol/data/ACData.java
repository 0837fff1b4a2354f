package com.elralio.smarthome.ui.device.remotecontrol.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the air conditioners, infrared AC remotes, heating and ventilation
 * devices, each as {"value": v}; a device reports only the ones it has. Temperatures may carry a
 * fraction ({"value": 25.5}).
 */
public class ACData {
    public IntegerValueBean PowerSwitch;        // 0 关, 1 开
    public FloatValueBean TargetTemperature;    // 设定温度
    public FloatValueBean CurrentTemperature;   // 当前温度
    public IntegerValueBean WorkMode;           // 0 自动, 1 制冷, 2 制热, 3 送风, 4 除湿
    public IntegerValueBean WindSpeed;          // 0 自动, 1 低, 2 中, 3 高
    public IntegerValueBean VerticalSwitch;     // 扫风 0/1
    public IntegerValueBean ThingLock;          // 童锁 0/1

    /**
     * One property in a device's reported data that may have a fraction.
     */
    public static class FloatValueBean {
        public float value;
    }
}
