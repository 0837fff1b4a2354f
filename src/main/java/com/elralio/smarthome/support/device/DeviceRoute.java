/*
 * Opens the detail screen for a smart-home device. Given a device type code and id, it picks one
 * screen class by exact match on the type code and launches it with the id attached. The overload
 * that takes a Device only unwraps its type and deviceId fields and forwards them, so all
 * validation and routing sit in one switch. Many type codes share a screen through fall-through
 * case labels. CM_YK and any code not listed return without launching anything. Nothing is kept
 * between calls; each call builds and starts a fresh Intent.
 */
package com.elralio.smarthome.support.device;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elralio.smarthome.ui.device.airconditioner.SamsungCACChildDetailActivity;
import com.elralio.smarthome.ui.device.airconditioner.SamsungCACDetailActivity;
import com.elralio.smarthome.ui.device.airconditioner.ZHACDetailActivity;
import com.elralio.smarthome.ui.device.airpurifier.AirPurifierDetailActivity;
import com.elralio.smarthome.ui.device.curtain.CurtainDetailActivity;
import com.elralio.smarthome.ui.device.curtain.CurtainWL2DetailActivity;
import com.elralio.smarthome.ui.device.curtain.TwoWayCurtainSwitchDetailActivity;
import com.elralio.smarthome.ui.device.ezviz.EzvizDetailActivity;
import com.elralio.smarthome.ui.device.gateway.ACZHDetailActivity;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.heating.ElsonicHeatingDetailActivity;
import com.elralio.smarthome.ui.device.heating.ZHHeatingDetailActivity;
import com.elralio.smarthome.ui.device.lechange.K5LockDetailActivity;
import com.elralio.smarthome.ui.device.lechange.LechangeDetailActivity;
import com.elralio.smarthome.ui.device.lock.DTLockDetailActivity;
import com.elralio.smarthome.ui.device.lock.LSLockDetailActivity;
import com.elralio.smarthome.ui.device.lock.MMLockDetailActivity;
import com.elralio.smarthome.ui.device.lock.WLCameraLockDetailActivity;
import com.elralio.smarthome.ui.device.music.XWMusicDetailActivity;
import com.elralio.smarthome.ui.device.remotecontrol.OrviboCubeDetailActivity;
import com.elralio.smarthome.ui.device.remotecontrol.RCACDetailActivity;
import com.elralio.smarthome.ui.device.remotecontrol.RCTVDetailActivity;
import com.elralio.smarthome.ui.device.safety.CombustibleGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HumanBodyMonitorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MagneticDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MechanicalArmDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboDMDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboEBDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboGMDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboHMDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboSDDetailActivity;
import com.elralio.smarthome.ui.device.safety.OrviboWDDetailActivity;
import com.elralio.smarthome.ui.device.safety.WLSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQWaterDetectorDetailActivity;
import com.elralio.smarthome.ui.device.sensor.AirBoxDetailActivity;
import com.elralio.smarthome.ui.device.sensor.AirRadioDetailActivity;
import com.elralio.smarthome.ui.device.sensor.TempHumiDetailActivity;
import com.elralio.smarthome.ui.device.sensor.WLAirMonitorDetailActivity;
import com.elralio.smarthome.ui.device.smartsocket.MeasuringSocketDetailActivity;
import com.elralio.smarthome.ui.device.smartsocket.Pole23SocketDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.DimmerSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.FourKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandRemoteControlDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandSceneSw1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandSceneSw5DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SceneSw1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SceneSw2DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SceneSw3DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.ThreeKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.TwoKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch2DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch3DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLSceneSw4DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLSceneSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.ZTSceneSwitchDetailActivity;
import com.elralio.smarthome.ui.device.ventilate.ElsonicVentilateDetailActivity;
import com.elralio.smarthome.ui.device.ventilate.ZHVentilateDetailActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockDetailActivity;

/**
 * Stateless holder of static routing methods; callers never need an instance.
 */
public class DeviceRoute {
    /**
     * Convenience entry for callers holding a Device; a null device is silently ignored rather
     * than throwing.
     */
    public static void startDetailActivity(Context context, Device device) {
        if (device == null) return;
        // No checks happen here on the fields themselves; empty or null values are caught by the
        // string overload.
        startDetailActivity(context, device.type, device.deviceId);
    }

    /**
     * Builds an explicit Intent for the screen matching type and starts it from context; returns
     * quietly when either argument is empty, when the type is CM_YK, or when the type is not one
     * of the listed codes.
     */
    public static void startDetailActivity(Context context, String type, String deviceId) {
        // This guard is also what keeps the switch below safe, since switching on a null String
        // throws NullPointerException in Java.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(deviceId)) return;
        // The Intent is filled before the target is known, so every route carries exactly one
        // extra, the id under the key "deviceId"; a screen opened from here gets no other data
        // from this method.
        Intent intent = new Intent();
        intent.putExtra("deviceId", deviceId);
        // String switch matches exactly and case-sensitively, so "sd_wl" or a code with trailing
        // spaces falls to default and opens nothing; stacked labels with no statements between
        // them fall through to share one screen.
        switch (type) {
            case "SD_WL":
            case "SD_HM":
                intent.setClass(context, WLSmokeDetectorDetailActivity.class);
                break;
            case "SD_KD":
            case "SD_HW":
                intent.setClass(context, HWSmokeDetectorDetailActivity.class);
                break;
            case "GM_WL":
            case "GM_HM":
                intent.setClass(context, CombustibleGasDetectorDetailActivity.class);
                break;
            case "GM_HW":
            case "GM_KD":
                intent.setClass(context, HWGasDetectorDetailActivity.class);
                break;
            case "GM_YQ":
                intent.setClass(context, YQGasDetectorDetailActivity.class);
                break;
            case "WD_WL":
            case "WD_HM":
                intent.setClass(context, OrviboWDDetailActivity.class);
                break;
            case "WD_YQ":
                intent.setClass(context, YQWaterDetectorDetailActivity.class);
                break;
            case "DM_HM":
            case "DM_WL":
                intent.setClass(context, MagneticDetectorDetailActivity.class);
                break;
            case "HM_HM":
            case "HM_WL":
                intent.setClass(context, HumanBodyMonitorDetailActivity.class);
                break;
            case "LC_DH":
                intent.setClass(context, K5LockDetailActivity.class);
                break;
            case "LC_MM":
                intent.setClass(context, MMLockDetailActivity.class);
                break;
            case "LC_AH":
            case "LC_AY":
                intent.setClass(context, WozailockDetailActivity.class);
                break;
            case "LC_DT":
                intent.setClass(context, DTLockDetailActivity.class);
                break;
            case "LC_LS":
                intent.setClass(context, LSLockDetailActivity.class);
                break;
            case "LC_KS":
                intent.setClass(context, WLCameraLockDetailActivity.class);
                break;
            // Nine codes share the single-switch screen; SW_ZJ01 further down reaches the same
            // screen through its own case, so moving it into this group would not change routing.
            case "SW_WL1":
            case "SW_WZ1":
            case "SW_ZT4":
            case "SW_WZ4":
            case "SW_YQ1":
            case "SW_YQ4":
            case "SW_OR1":
            case "SW_WL8":
            case "SW_WV":
                intent.setClass(context, SmartSwitchDetailActivity.class);
                break;
            // Eight codes route to the two-key switch screen, including SW_ZT3, whose number does
            // not follow the screen's key count.
            case "SW_ZT3":
            case "SW_WL2":
            case "SW_WZ2":
            case "SW_WZ5":
            case "SW_YQ2":
            case "SW_YQ5":
            case "SW_WL9":
            case "SW_ZJ02":
                intent.setClass(context, TwoKeysSwitchDetailActivity.class);
                break;
            // Ten codes, among them SW_ZT1 and SW_TW, route to the three-key switch screen; SW_TH1
            // and SW_LG4 below reach it too.
            case "SW_WZ3":
            case "SW_WZ6":
            case "SW_YQ3":
            case "SW_ZT1":
            case "SW_WL3":
            case "SW_OR3":
            case "SW_WL10":
            case "SW_ZJ03":
            case "SW_ZJ04":
            case "SW_TW":
                intent.setClass(context, ThreeKeysSwitchDetailActivity.class);
                break;
            case "SW_ZJ01":
                intent.setClass(context, SmartSwitchDetailActivity.class);
                break;
            // The TH pair splits: SW_TH1 gets the three-key screen and SW_TH2 the four-key screen,
            // the only route to FourKeysSwitchDetailActivity.
            case "SW_TH1":
                intent.setClass(context, ThreeKeysSwitchDetailActivity.class);
                break;
            case "SW_TH2":
                intent.setClass(context, FourKeysSwitchDetailActivity.class);
                break;
            // Four socket codes share Pole23SocketDetailActivity, while SC_HM alone gets
            // MeasuringSocketDetailActivity.
            case "SC_ZJ01":
            case "SC_LG":
            case "SC_OR":
            case "SC_WL":
                intent.setClass(context, Pole23SocketDetailActivity.class);
                break;
            case "SC_HM":
                intent.setClass(context, MeasuringSocketDetailActivity.class);
                break;
            // The SW_LG codes are routed one by one; most reach their own scene or dimmer screens,
            // but SW_LG2, SW_LG3 and SW_LG4 reuse the generic one-, two- and three-key switch
            // screens.
            case "SW_LG1":
                // 多场景开关
                intent.setClass(context, LegrandSceneSw1DetailActivity.class);
                break;
            case "SW_LG2":
                // 总开单灯开关
                intent.setClass(context, SmartSwitchDetailActivity.class);
                break;
            case "SW_LG3":
                // 总开双灯开关
                intent.setClass(context, TwoKeysSwitchDetailActivity.class);
                break;
            case "SW_LG4":
                // 总开三灯开关
                intent.setClass(context, ThreeKeysSwitchDetailActivity.class);
                break;
            case "SW_LG5":
                //场景5键开关
                intent.setClass(context, LegrandSceneSw5DetailActivity.class);
                break;
            case "SW_LG6":
                //多键场景开关
                intent.setClass(context, SceneSw1DetailActivity.class);
                break;
            case "SW_LG7":
                // 总开开关场景双开关
                intent.setClass(context, SceneSw2DetailActivity.class);
                break;
            // SW_OR2 is grouped with SW_LG8 here, so both open SceneSw3DetailActivity.
            case "SW_LG8":
            case "SW_OR2":
                // 多场景开关
                intent.setClass(context, SceneSw3DetailActivity.class);
                break;
            case "SW_LG9":
                // 调光开关
                intent.setClass(context, DimmerSwitchDetailActivity.class);
                break;
            case "RC_LG":
                //遥控器
                intent.setClass(context, LegrandRemoteControlDetailActivity.class);
                break;
            case "RC_OR":
            case "RC_OC":
                // 欧瑞博魔方
                intent.setClass(context, OrviboCubeDetailActivity.class);
                break;
            // BM_S7 and BM_XW are separate cases that open the same music screen; either can be
            // retargeted alone.
            case "BM_S7":
                intent.setClass(context, XWMusicDetailActivity.class);
                break;
            case "BM_XW":
                intent.setClass(context, XWMusicDetailActivity.class);
                break;
            case "AC_HC":
                intent.setClass(context, ElsonicHeatingDetailActivity.class);
                break;
            case "AC_ZH":
                intent.setClass(context, ACZHDetailActivity.class);
                break;
            // The comment sits between two labels but AC_SU has no statement of its own, so it
            // falls through to the setClass under AC_GS; adding a break or a different setClass
            // between them would split the two codes.
            case "AC_SU":
                // 三星中央空调子设备
            case "AC_GS":
                intent.setClass(context, SamsungCACChildDetailActivity.class);
                break;
            // Same fall-through layout as above: AC_SS and AC_GR both reach
            // SamsungCACDetailActivity.
            case "AC_SS":
                // 三星中央空调
            case "AC_GR":
                intent.setClass(context, SamsungCACDetailActivity.class);
                break;
            // Eleven gateway codes all open the same gateway screen; a new gateway code needs a
            // label here, otherwise it hits default and nothing opens.
            case "GW_LG":
            case "GW_WLCA":
            case "GW_WL02":
            case "GW_WL04":
            case "GW_OR":
            case "GW_ZJ01":
            case "GW_PAD":
            case "GW_ZIG":
            case "GW_TH":
            case "GW_YQ":
            case "GW_ZT":
                intent.setClass(context, GatewayDetailActivity.class);
                break;
            case "SW_WL4":
                intent.setClass(context, WLMetalSwitch1DetailActivity.class);
                break;
            case "SW_WL5":
                intent.setClass(context, WLMetalSwitch2DetailActivity.class);
                break;
            case "SW_WL6":
                intent.setClass(context, WLMetalSwitch3DetailActivity.class);
                break;
            case "SW_WL7":
                intent.setClass(context, WLSceneSwitchDetailActivity.class);
                break;
            case "SW_WL11":
                intent.setClass(context, WLSceneSw4DetailActivity.class);
                break;
            case "SW_RY1":
            case "SW_ZT2":
                intent.setClass(context, ZTSceneSwitchDetailActivity.class);
                break;
            case "IC_BT":
            case "IC_WL":
            case "IC_BT02":
            case "IC_DY":
                // 窗帘
                intent.setClass(context, CurtainDetailActivity.class);
                break;
            case "IC_WL2":
                // wozai窗帘
                intent.setClass(context, CurtainWL2DetailActivity.class);
                break;
            case "IC_LG1":
                // 窗帘
                intent.setClass(context, TwoWayCurtainSwitchDetailActivity.class);
                break;
            // Returning here skips startActivity entirely, so a tap on a CM_YK device opens
            // nothing and the Intent with its id extra is discarded.
            case "CM_YK":
                // 不设置目标页面
                return;
            // CM_DH7 and CM_DH share LechangeDetailActivity; LC_DH goes to K5LockDetailActivity
            // instead even though that screen lives in the same UI package.
            case "CM_DH7":
            case "CM_DH":
                intent.setClass(context, LechangeDetailActivity.class);
                break;
            case "CM_HK":
                // 海康威视
                intent.setClass(context, EzvizDetailActivity.class);
                break;
            case "EN_WL":
                // elralio 环境检测器
                intent.setClass(context, WLAirMonitorDetailActivity.class);
                break;
            // SE_TH and TH_HM are separate cases that both open TempHumiDetailActivity.
            case "SE_TH":
                intent.setClass(context, TempHumiDetailActivity.class);
                break;
            case "TH_HM":
                intent.setClass(context, TempHumiDetailActivity.class);
                break;
            case "EN_HD":
                intent.setClass(context, AirBoxDetailActivity.class);
                break;
            case "EN_HW":
                intent.setClass(context, AirRadioDetailActivity.class);
                break;
            case "EM_WL":
                // elralio 窗帘控制机械手
                intent.setClass(context, MechanicalArmDetailActivity.class);
                break;
            case "HM_OR":
                // ORVIBO 人体红外检测器
                intent.setClass(context, OrviboHMDetailActivity.class);
                break;
            // WD_OR reaches the same screen as WD_WL and WD_HM above, while the other OR codes in
            // this block each get their own screen.
            case "WD_OR":
                // ORVIBO 浸水检测器
                intent.setClass(context, OrviboWDDetailActivity.class);
                break;
            case "GM_OR":
                // ORVIBO 可燃气体检测仪
                intent.setClass(context, OrviboGMDetailActivity.class);
                break;
            case "SD_OR":
                // ORVIBO 烟雾检测仪
                intent.setClass(context, OrviboSDDetailActivity.class);
                break;
            case "DM_OR":
                // ORVIBO 门磁检测仪
                intent.setClass(context, OrviboDMDetailActivity.class);
                break;
            // EB_OR and EB_HM share one screen through fall-through.
            case "EB_OR":
            case "EB_HM":
                intent.setClass(context, OrviboEBDetailActivity.class);
                break;
            case "EN_PS":
                intent.setClass(context, AirPurifierDetailActivity.class);
                break;
            case "AC_FA":
                intent.setClass(context, ElsonicVentilateDetailActivity.class);
                break;
            case "AC_ZHAC":
                // 子衡空调
                intent.setClass(context, ZHACDetailActivity.class);
                break;
            case "AC_ZHFH":
                // 子衡地采暖
                intent.setClass(context, ZHHeatingDetailActivity.class);
                break;
            case "AC_ZHFA":
                // 子衡新风
                intent.setClass(context, ZHVentilateDetailActivity.class);
                break;
            case "RC_ORTV":
                // 欧瑞博电视红外转发器
                intent.setClass(context, RCTVDetailActivity.class);
                break;
            case "RC_ORAC":
                // 欧瑞博空调红外转发器
                intent.setClass(context, RCACDetailActivity.class);
                break;
            // Unknown codes end here silently with no log and no launch; supporting a new device
            // type means adding a case above, or tapping it will do nothing.
            default:
                return;
        }
        // Reached only after a case set a target class, so the Intent is always explicit; no
        // FLAG_ACTIVITY_NEW_TASK is added, so on Android context should be an Activity, because
        // launching from another kind of context can be rejected at runtime.
        context.startActivity(intent);
    }
}
