/*
 * Keeps a fixed table of supported smart-home device types and answers lookups on it by type
 * string. When the class loads, each row of the positional Object table becomes a
 * DeviceInfoDataBean and is stored in deviceDataMap under its type string. The static getters read
 * that one shared map: icon, add-screen icon, default name, category, connection type, url, widget
 * flag, type id and model class. Each getter returns a fixed fallback for a null or unlisted type,
 * so callers get a value without an existence check. getCategoryName and getShowStatusInDeviceList
 * work from fixed rules and do not read the map.
 */
package com.elralio.smarthome.support.device;

import android.content.Context;
import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.device.lock.data.WLLockData;
import com.elralio.smarthome.ui.device.model.ICurtain;
import com.elralio.smarthome.ui.device.model.IPowerSocket;
import com.elralio.smarthome.ui.device.model.IPowerSwitch;
import com.elralio.smarthome.ui.device.model.IPowerSwitch2;
import com.elralio.smarthome.ui.device.model.IPowerSwitch3;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;

import java.util.HashMap;

// 设备基本信息表
public class DeviceInfoMap {

    // 用来替代默认的字符串
    public static final String DEVICE_NAME_PLACE_HOLDER = "#$default$#";

    // 设备基本信息数据结构
    public static class DeviceInfoDataBean {
        /**
         * Key under which the row is stored in deviceDataMap; it is the same text the lookup
         * methods receive as their type argument.
         */
        public String type;
        /**
         * Read only through getDeviceTypeID, which returns it only for rows whose hasWidget is
         * true; for every other row that method reports -128.
         */
        public int typeId;
        public int iconRes;
        public int nameRes;
        /**
         * Category id such as 0 gateway or 3 switch, the same ids getCategoryName turns into a
         * label; rows here use 0, 1, 3, 4, 5, 6, 7 and 15.
         */
        public int category;
        /**
         * Every row in the table passes null here, and getUrlByType hands it back as is, so a
         * listed type yields null while an unlisted one yields "".
         */
        public String url;
        public boolean hasWidget; // 表示在设备卡片上面是否显示
        /**
         * Separate icon for the add-device screen; usually the same drawable as iconRes, but
         * AC_ZHAC, AC_ZHFA and AC_ZHFH use the unknown-device icon here while keeping their own
         * list icon.
         */
        public int addIconRes;
        /**
         * Raw Class of the model bound to the type, or null for rows with no model, such as the
         * gateways and every security sensor.
         */
        public Class modelClass;
        /**
         * Rows use 1, 2 or 5; getConnectType falls back to 0 for a missing type, a value no row
         * carries.
         */
        public int connectType;


        /**
         * Reads the ten columns by position in the order of the header comment on deviceInfoData;
         * a row with fewer columns or a value of the wrong type throws here.
         */
        public DeviceInfoDataBean(Object[] data) {
            this.type = (String)data[0];
            // Unboxing casts: a null in an int or boolean column throws NullPointerException, and
            // because this runs from the static block the whole class then fails to initialise.
            this.typeId = (int)data[1];
            this.iconRes  = (int)data[2];
            this.nameRes = (int)data[3];
            this.category = (int)data[4];
            this.url = (String)data[5];
            this.hasWidget = (boolean)data[6];
            this.addIconRes = (int)data[7];
            // May be null; the cast to Class accepts null, unlike the primitive columns.
            this.modelClass = (Class)data[8];
            this.connectType = (int)data[9];
        }
    }

    // 支持的设备分类
    public final static Integer[] supportedThingCategory = new Integer[]{
            0, // 网关
            1, // 锁
            3, // 开关
            4, // 插座
            7, // 窗帘
            5, // 安防
            15, // 暖通
            6, // 环境传感器
    };

    // 设备表，key是type。
    public static final HashMap<String, DeviceInfoDataBean> deviceDataMap = new HashMap<>();

    // 设备数据
    private final static Object[][] deviceInfoData = new Object[][]{
            // "设备类型", type唯一识别码, 图标图片资源, 名字资源, category, 链接地址(没有链接就是null), 是否有卡片widgetView, 添加的时候图标资源, 绑定的Model, 连接方式
            {"GW_WL04", 3,        R.mipmap.device_icon_gw_wl04,                R.string.device_default_name_GW_WL04,              0,     null,      false,      R.mipmap.device_icon_gw_wl04,          null,                                                       1},
            {"GW_WL02", 4,        R.mipmap.device_icon_gw_wl02,                R.string.device_default_name_GW_WL02,              0,     null,      false,      R.mipmap.device_icon_gw_wl02,          null,                                                       1},
            {"GW_ZJ01", 4,        R.mipmap.device_icon_gw_zj01,                R.string.device_default_name_GW_ZJ01,              0,     null,      false,      R.mipmap.device_icon_gw_zj01,          null,                                                       1},

            {"LC_AY",   17,       R.mipmap.device_icon_lc_ay,                  R.string.device_default_name_LC_AY,                1,     null,      true,       R.mipmap.device_icon_lc_ay,            LockData.class,                                             1},
            {"LC_DT",   19,       R.mipmap.device_icon_lc_dt,                  R.string.device_default_name_LC_DT,                1,     null,      false,      R.mipmap.device_icon_lc_dt,            WLLockData.class,                                           2},
            {"LC_KS",   21,       R.mipmap.device_icon_lc_ks,                  R.string.device_default_name_LC_KS,                1,     null,      false,      R.mipmap.device_icon_lc_ks,            WLLockData.class,                                           2},
            {"LC_MM",   23,       R.mipmap.device_icon_lc_mm,                  R.string.device_default_name_LC_MM,                1,     null,      false,      R.mipmap.device_icon_lc_mm,            WLLockData.class,                                           2},

            {"SW_ZJ01", 801,      R.mipmap.device_icon_sw_zj01,                R.string.device_default_name_SW_ZJ01,              3,     null,      false,      R.mipmap.device_icon_sw_zj01,          IPowerSwitch.class,                                         2},
            {"SW_ZJ02", 802,      R.mipmap.device_icon_sw_zj02,                R.string.device_default_name_SW_ZJ02,              3,     null,      false,      R.mipmap.device_icon_sw_zj02,          IPowerSwitch2.class,                                        2},
            {"SW_ZJ03", 803,      R.mipmap.device_icon_sw_zj03,                R.string.device_default_name_SW_ZJ03,              3,     null,      false,      R.mipmap.device_icon_sw_zj03,          IPowerSwitch3.class,                                        2},
            {"SW_WL1",  816,      R.mipmap.device_icon_sw_lg2,                 R.string.device_default_name_SW_WL1,               3,     null,      false,      R.mipmap.device_icon_sw_lg2,           IPowerSwitch.class,                                         2},
            {"SW_WL2",  817,      R.mipmap.device_icon_sw_lg3,                 R.string.device_default_name_SW_WL2,               3,     null,      false,      R.mipmap.device_icon_sw_lg3,           IPowerSwitch2.class,                                        2},
            {"SW_WL3",  818,      R.mipmap.device_icon_sw_lg4,                 R.string.device_default_name_SW_WL3,               3,     null,      false,      R.mipmap.device_icon_sw_lg4,           IPowerSwitch3.class,                                        2},
            {"SW_WL4",  830,      R.mipmap.device_icon_sw_wl4,                 R.string.device_default_name_SW_WL4,               3,     null,      false,      R.mipmap.device_icon_sw_wl4,           IPowerSwitch.class,                                         2},
            {"SW_WL5",  831,      R.mipmap.device_icon_sw_wl5,                 R.string.device_default_name_SW_WL5,               3,     null,      false,      R.mipmap.device_icon_sw_wl5,           IPowerSwitch2.class,                                        2},
            {"SW_WL6",  832,      R.mipmap.device_icon_sw_wl6,                 R.string.device_default_name_SW_WL6,               3,     null,      false,      R.mipmap.device_icon_sw_wl6,           IPowerSwitch3.class,                                        2},
            {"SW_WL7",  833,      R.mipmap.device_icon_sw_wl7,                 R.string.device_default_name_SW_WL7,               3,     null,      false,      R.mipmap.device_icon_sw_wl7,           null,                                                       2},
            {"SW_WL8",  834,      R.mipmap.device_icon_sw_wl8,                 R.string.device_default_name_SW_WL8,               3,     null,      false,      R.mipmap.device_icon_sw_wl8,           IPowerSwitch.class,                                         2},
            {"SW_WL9",  835,      R.mipmap.device_icon_sw_wl9,                 R.string.device_default_name_SW_WL9,               3,     null,      false,      R.mipmap.device_icon_sw_wl9,           IPowerSwitch2.class,                                        2},
            {"SW_WL10", 836,      R.mipmap.device_icon_sw_wl10,                R.string.device_default_name_SW_WL10,              3,     null,      false,      R.mipmap.device_icon_sw_wl10,          IPowerSwitch3.class,                                        2},
            {"SW_WL11", 837,      R.mipmap.device_icon_sw_wl11,                R.string.device_default_name_SW_WL11,              3,     null,      false,      R.mipmap.device_icon_sw_wl11,          null,                                                       2},
            {"SW_ZJ04", 838,      R.mipmap.device_icon_sw_zj04,                R.string.device_default_name_SW_ZJ04,              3,     null,      false,      R.mipmap.device_icon_sw_zj04,          IPowerSwitch3.class,                                        2},
            {"SW_RY1",  839,      R.mipmap.device_icon_sw_ry1,                 R.string.device_default_name_SW_RY1,               3,     null,      false,      R.mipmap.device_icon_sw_ry1,           null,                                                       2},

            {"SC_WL",   1025,     R.mipmap.device_icon_sc_wl,                  R.string.device_default_name_SC_WL,                4,     null,      false,      R.mipmap.device_icon_sc_wl,            IPowerSocket.class,                                         2},
            {"SC_ZJ01", 1026,     R.mipmap.device_icon_sc_zj01,                R.string.device_default_name_SC_ZJ01,              4,     null,      false,      R.mipmap.device_icon_sc_zj01,          IPowerSocket.class,                                         2},
            {"SC_HM",   1027,     R.mipmap.device_icon_sc_hm,                  R.string.device_default_name_SC_HM,                4,     null,      false,      R.mipmap.device_icon_sc_hm,            IPowerSocket.class,                                         2},

            {"HM_WL",   1287,     R.mipmap.device_icon_hm_wl,                  R.string.device_default_name_HM_WL,                5,     null,      false,      R.mipmap.device_icon_hm_wl,            null,                                                       2},
            {"DM_WL",   1288,     R.mipmap.device_icon_dm_wl,                  R.string.device_default_name_DM_WL,                5,     null,      false,      R.mipmap.device_icon_dm_wl,            null,                                                       2},
            {"GM_WL",   1289,     R.mipmap.device_icon_gm_wl,                  R.string.device_default_name_GM_WL,                5,     null,      false,      R.mipmap.device_icon_gm_wl,            null,                                                       2},
            {"EM_WL",   1290,     R.mipmap.device_icon_em_wl,                  R.string.device_default_name_EM_WL,                5,     null,      false,      R.mipmap.device_icon_em_wl,            null,                                                       2},
            {"GM_KD",   1291,     R.mipmap.device_icon_gm_kd,                  R.string.device_default_name_GM_KD,                5,     null,      false,      R.mipmap.device_icon_gm_kd,            null,                                                       5},
            {"SD_KD",   1292,     R.mipmap.device_icon_sd_kd,                  R.string.device_default_name_SD_KD,                5,     null,      false,      R.mipmap.device_icon_sd_kd,            null,                                                       5},
            {"SD_WL",   1293,     R.mipmap.device_icon_sd_wl,                  R.string.device_default_name_SD_WL,                5,     null,      false,      R.mipmap.device_icon_sd_wl,            null,                                                       2},
            {"WD_WL",   1294,     R.mipmap.device_icon_wd_wl,                  R.string.device_default_name_WD_WL,                5,     null,      false,      R.mipmap.device_icon_wd_wl,            null,                                                       2},
            {"DM_HM",   1296,     R.mipmap.device_icon_dm_hm,                  R.string.device_default_name_DM_HM,                5,     null,      false,      R.mipmap.device_icon_dm_hm,            null,                                                       2},
            {"HM_HM",   1297,     R.mipmap.device_icon_hm_hm,                  R.string.device_default_name_HM_HM,                5,     null,      false,      R.mipmap.device_icon_hm_hm,            null,                                                       2},
            {"GM_HM",   1298,     R.mipmap.device_icon_gm_hm,                  R.string.device_default_name_GM_HM,                5,     null,      false,      R.mipmap.device_icon_gm_hm,            null,                                                       2},
            {"SD_HM",   1299,     R.mipmap.device_icon_sd_hm,                  R.string.device_default_name_SD_HM,                5,     null,      false,      R.mipmap.device_icon_sd_hm,            null,                                                       2},
            {"WD_HM",   1300,     R.mipmap.device_icon_wd_hm,                  R.string.device_default_name_WD_HM,                5,     null,      false,      R.mipmap.device_icon_wd_hm,            null,                                                       2},
            {"EB_HM",   1301,     R.mipmap.device_icon_eb_hm,                  R.string.device_default_name_EB_HM,                5,     null,      false,      R.mipmap.device_icon_eb_hm,            null,                                                       2},

            {"EN_WL",   1552,     R.mipmap.device_icon_en_wl,                  R.string.device_default_name_EN_WL,                6,     null,      false,      R.mipmap.device_icon_en_wl,            null,                                                       2},

            {"TH_HM",   1553,     R.mipmap.device_icon_th_hm,                  R.string.device_default_name_TH_HM,                6,     null,      false,      R.mipmap.device_icon_th_hm,            null,                                                       2},

            {"IC_BT",   1793,     R.mipmap.device_icon_ic_bt,                  R.string.device_default_name_IC_BT,                7,     null,      false,      R.mipmap.device_icon_ic_bt,            ICurtain.class,                                             1},
            {"IC_WL",   1809,     R.mipmap.device_icon_ic_wl,                  R.string.device_default_name_IC_WL,                7,     null,      false,      R.mipmap.device_icon_ic_wl,            ICurtain.class,                                             2},
            {"IC_WL2",  1810,     R.mipmap.device_icon_ic_wl2,                 R.string.device_default_name_IC_WL2,               7,     null,      false,      R.mipmap.device_icon_ic_wl2,           ICurtain.class,                                             2},
            {"IC_BT02", 1811,     R.mipmap.device_icon_ic_bt,                  R.string.device_default_name_IC_BT02,              7,     null,      false,      R.mipmap.device_icon_ic_bt,            ICurtain.class,                                             2},

            {"AC_ZH",   3841,     R.mipmap.device_icon_ac_zh,                  R.string.device_default_name_AC_ZH,                15,    null,      false,      R.mipmap.device_icon_ac_zh,            null,                                                       2},
            {"AC_ZHAC", 3842,     R.mipmap.device_icon_ac_zhac,                R.string.device_default_name_AC_ZHAC,              15,    null,      false,      R.mipmap.icon_device_unknown,          null,                                                       2},
            {"AC_ZHFA", 3845,     R.mipmap.device_icon_ac_zhfa,                R.string.device_default_name_AC_ZHFA,              15,    null,      false,      R.mipmap.icon_device_unknown,          null,                                                       2},
            {"AC_ZHFH", 3846,     R.mipmap.device_icon_ac_zhfh,                R.string.device_default_name_AC_ZHFH,              15,    null,      false,      R.mipmap.icon_device_unknown,          null,                                                       2},
    };

    // 初始化设备类型表
    static {
        // Builds deviceDataMap once at class load, walking the rows in order; HashMap.put
        // overwrites, so if two rows ever shared a type string the later row would silently win.
        for (int i = 0; i < deviceInfoData.length; i++) {
            // Column 0 serves both as the map key and, inside the constructor, as bean.type, so
            // key and field always agree.
            deviceDataMap.put(
                    (String) deviceInfoData[i][0],
                    new DeviceInfoDataBean(deviceInfoData[i])
            );
        }
    }

    /**
     * Returns the list icon for a type, falling back to the unknown-device icon for null or
     * unlisted types; e.g. "SW_WL1" gives device_icon_sw_lg2.
     */
    public static int getIconByType (String type) {
        // The null check comes before get, so a null type is answered directly with the unknown
        // icon.
        if (type == null) return R.mipmap.icon_device_unknown;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return R.mipmap.icon_device_unknown;
        return bean.iconRes;
    }

    /**
     * Same lookup as getIconByType but returns addIconRes; e.g. "AC_ZHAC" gives the unknown-device
     * icon here even though its list icon is device_icon_ac_zhac.
     */
    public static int getAddIconByType (String type) {
        if (type == null) return R.mipmap.icon_device_unknown;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return R.mipmap.icon_device_unknown;
        return bean.addIconRes;
    }

    /**
     * Convenience over getIconByType using the device's type field; a null device goes through the
     * null-type path and yields the unknown-device icon.
     */
    public static int getIconByDevice (Device device) {
        if (device == null) return getIconByType(null);
        return getIconByType(device.type);
    }

    /**
     * Returns a string resource id, not text; null and unlisted types both give unknown_device.
     */
    public static int getDefaultNameByType (String type) {
        if (type == null) return R.string.unknown_device;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return R.string.unknown_device;
        return bean.nameRes;
    }

    /**
     * Resolves the name shown for a device: a null or empty name becomes the type's default name,
     * a name starting with the placeholder has the placeholder swapped for that default, and any
     * other name is returned unchanged.
     */
    public static String getNameByTypeAndName (String type, String name) {
        // Uses the application context to load string resources, so the result follows the app's
        // current locale.
        Context context = MainApplication.getApplication();
        if (TextUtils.isEmpty(name)) {
            // For an unlisted type this yields the text of unknown_device, because
            // getDefaultNameByType falls back to it.
            name = context.getString(getDefaultNameByType(type));
        } else if (name.startsWith("#$default$#")) {
            // replace swaps every occurrence, not only the leading one; e.g. type "SC_WL" with
            // name "#$default$#2" becomes the SC_WL default name followed by "2". The literal is
            // the same text as DEVICE_NAME_PLACE_HOLDER.
            name = name.replace("#$default$#", context.getString(getDefaultNameByType(type)));
        }
        return name;
    }

    /**
     * Returns -1 for null or unlisted types; passing that to getCategoryName lands in its default
     * branch and yields the "other" label.
     */
    public static int getCategoryByType (String type) {
        if (type == null) return -1;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return -1;
        return bean.category;
    }

    /**
     * Returns 0 for null or unlisted types, which lets callers tell a missing type apart from the
     * 1, 2 and 5 used in the table.
     */
    public static int getConnectType (String type) {
        if (type == null) return 0;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return 0;
        return bean.connectType;
    }

    /**
     * Falls back to "" only when the type is null or missing; for a listed type it returns
     * bean.url, null in every current row.
     */
    public static String getUrlByType (String type) {
        if (type == null) return "";
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return "";
        return bean.url;
    }

    /**
     * Reads the card-widget flag; in the current table only LC_AY has it set, so every other type,
     * listed or not, gives false.
     */
    public static boolean hasWidget (String type) {
        if (type == null) return false;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return false;
        return bean.hasWidget;
    }

    /**
     * Maps a type to a numeric id: listed types give their typeId only when they have a widget,
     * and a few non-device card names get fixed negative ids.
     */
    public static int getDeviceTypeID (String type) {
        // -128 is the catch-all result: null type, unlisted name outside the switch, or a listed
        // type without a widget.
        if (type == null) return -128;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) {
            // Reached only for names absent from the table; e.g. "Scene" gives -2 and
            // "environment_det" gives -8, while an unlisted device type such as "XX" gives -128.
            switch (type) {
                case "Banner" : return -1;
                case "Scene" : return -2;
                case "Video" : return -3;
                case "security_sensor" : return -7;
                case "environment_det" : return -8;
                default:
                    return -128;
            }
        }
        // For example "LC_AY" has hasWidget true and returns 17, while "LC_DT" is listed but has
        // hasWidget false and returns -128.
        return bean.hasWidget ? bean.typeId : -128;
    }

    /**
     * True only for types with a row in the table; HashMap accepts a null key here and reports
     * false, since no null key is ever stored.
     */
    public static boolean supportMe(String type) {
        return deviceDataMap.containsKey(type);
    }

    /**
     * Returns null both for an unknown type and for a listed row without a model, so callers
     * cannot tell the two cases apart from the result.
     */
    public static Class getModelClassByType (String type) {
        if (type == null) return null;
        DeviceInfoDataBean bean = deviceDataMap.get(type);
        if (bean == null) return null;
        return bean.modelClass;
    }

    /**
     * Does not consult the table: any non-null type other than "LC_AY" or "LC_AH" gives true,
     * including unlisted types, and "LC_AH" has no row in the table.
     */
    public static boolean getShowStatusInDeviceList (String type) {
        if (type == null) return false;
        return !("LC_AY".equals(type) || "LC_AH".equals(type));
    }

    /**
     * Turns a category id into a string resource id; it covers ids 2, 8, 11 and 14, which no table
     * row uses, and anything not listed, including -1, goes to default.
     */
    public static int getCategoryName(int categoryId) {
        int name;
        // The cases are not in numeric order (15 precedes 14 and 8 comes last), but order has no
        // effect because each case ends in break.
        switch (categoryId) {
            case 0:
                name = R.string.device_category_gateway;
                break;

            case 1:
                name = R.string.device_category_lock;
                break;

            case 2:
                name = R.string.device_category_camera;
                break;

            case 3:
                name = R.string.device_category_switch;
                break;

            case 4:
                name = R.string.device_category_socket;
                break;

            case 5:
                name = R.string.device_category_safety;
                break;

            case 6:
                name = R.string.device_category_environment;
                break;

            case 7:
                name = R.string.device_category_curtain;
                break;

            case 11:
                name = R.string.device_category_music;
                break;

            case 15:
                name = R.string.device_category_heating_ventilation;
                break;

            case 14:
                name = R.string.device_category_loudspeaker_box;
                break;

            case 8:
                name = R.string.device_category_remote_control;
                break;

            // Catches -1 from getCategoryByType and any category outside the listed ids.
            default:
                name = R.string.device_category_other;
        }
        // The return value is always a string resource id, never text, so callers still need a
        // Context to turn it into words.
        return name;
    }


}
