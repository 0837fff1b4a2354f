/*
 * Maps a device type string to the extra rows that DeviceMoreActivity adds for owned devices. Each
 * call builds new row views with the given context. The array order is the top-to-bottom display
 * order. Null or unlisted types return null, and the caller then adds nothing.
 */
package com.elralio.smarthome.ui.device;

import android.content.Context;

import com.elralio.smarthome.ui.device.devicemore.DeviceMoreAPConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreAlarmRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreCameraConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreCaptureVideoRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreChangePassword;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreCurtainReverse;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreDefenceConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreDoorbellRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreLockAbnormal;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreLockKeyManage;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreSmsPush;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreUnlockRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWifiConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWozailock;

public class DeviceMoreInfoMap {
    // 一些设备需要添加额外的入口，在这个类里添加 deviceType 和对应的特殊操作配置
    public static AbstractDeviceMoreView[] getDeviceMoreView(Context context, String deviceType){
        // The guard is required because a switch on a null String throws NullPointerException.
        if(deviceType == null){
            return null;
        }
        // Consecutive case labels fall through to the next return, and comments between them do
        // not split a group. For example, SW_WZ1 through RC_OR all reach the single WiFi config
        // row.
        switch (deviceType){
            // Wifi 网关
            case "GW_WL04":
            case "GW_WL02":
                // GW_WL04 and GW_WL02 both get only the change-password row.
                return new AbstractDeviceMoreView[]{new DeviceMoreChangePassword(context)};
            case "GW_ZT":
                // GW_ZT gets WiFi config followed by AP config.
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreAPConfig(context)};
            // 网关
            case "GW_LG":
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreChangePassword(context)};

            // 墙板开关
            case "SW_WZ1":
            case "SW_WZ2":
            case "SW_WZ3":
                // 空调伴侣
            case "AC_HC":
            case "AC_FA":
            case "EN_HW":
            case "EN_HD":
            case "EN_PS":
                // 遥控器
            case "RC_OC":
            case "RC_OR":
                // Ten types share this single-row result: three wall switches, AC_HC, AC_FA,
                // EN_HW, EN_HD, EN_PS and two remotes.
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context)};
                // 窗帘（蓝牙）
            case "IC_BT":
            case "IC_DY":
                // IC_BT and IC_DY add WiFi config above curtain reverse, while IC_BT02 gets
                // curtain reverse alone.
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreCurtainReverse(context)};
            case "IC_BT02":
                return new AbstractDeviceMoreView[]{new DeviceMoreCurtainReverse(context)};

            // 智能锁
            case "LC_AH":
            case "LC_AY":
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreWozailock(context), new DeviceMoreLockAbnormal(context)};
            case "LC_DH":
                // LC_DH shows WiFi config, then unlock, doorbell, alarm and capture-video records.
                // LC_KS swaps capture video for key management placed second.
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreUnlockRecord(context), new DeviceMoreDoorbellRecord(context), new DeviceMoreAlarmRecord(context), new DeviceMoreCaptureVideoRecord(context)};
            case "LC_KS":
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreLockKeyManage(context), new DeviceMoreUnlockRecord(context), new DeviceMoreDoorbellRecord(context), new DeviceMoreAlarmRecord(context)};
                // 锁钥管理
            case "LC_DT":
            case "LC_LS":
                // LC_DT and LC_LS get only key management, without WiFi config.
                return new AbstractDeviceMoreView[]{new DeviceMoreLockKeyManage(context)};

            // 安防短信
            case "SD_HW":
            case "SD_HM":
            case "SD_OR":
            case "SD_WL":
            case "DM_WL":
            case "DM_OR":
            case "DM_HM":
            case "WD_HM":
            case "WD_OR":
            case "WD_YQ":
            case "HM_HM":
            case "HM_WL":
            case "HM_OR":
            case "GM_HM":
            case "GM_OR":
            case "GM_WL":
            case "GM_HW":
            case "GM_YQ":
            case "EM_WL":
            case "EB_HM":
            case "EB_OR":
                // These 21 types all get one SMS push row, built with the "security" argument.
                return new AbstractDeviceMoreView[]{new DeviceMoreSmsPush(context, "security")};
            // 摄像头
            case "CM_DH":
            case "CM_HK":
            case "CM_DH7":
                // The three camera types get five rows, starting with WiFi config and defence
                // config.
                return new AbstractDeviceMoreView[]{new DeviceMoreWifiConfig(context), new DeviceMoreDefenceConfig(context), new DeviceMoreCameraConfig(context), new DeviceMoreCaptureVideoRecord(context), new DeviceMoreAlarmRecord(context)};
            case "CM_YK":// 门铃
                // CM_YK lists alarm records above doorbell records, the reverse of the lock
                // ordering.
                return new AbstractDeviceMoreView[]{new DeviceMoreAlarmRecord(context), new DeviceMoreDoorbellRecord(context)};
            default:
                // Any other type yields null rather than an empty array, so callers must check for
                // null.
                return null;
        }
    }
}
