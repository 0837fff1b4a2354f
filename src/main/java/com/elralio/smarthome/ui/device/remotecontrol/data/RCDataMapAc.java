package com.elralio.smarthome.ui.device.remotecontrol.data;

import com.elralio.smarthome.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The keys of the infrared air-conditioner remote. Each action names a button of the panel, which
 * the layouts tag "btn_" + action (e.g. "btn_wind_speed"), and maps to the button's icon. While a
 * code library is matched, a key the appliance answered shows its matched icon.
 */
public class RCDataMapAc {

    /**
     * action to the icon of its button, in panel order.
     */
    public static final HashMap<String, Integer> dataMap = new LinkedHashMap<>();

    /**
     * action to the icon of its button once the key is matched.
     */
    private static final HashMap<String, Integer> matchMap = new HashMap<>();

    static {
        dataMap.put("power", R.mipmap.icon_rc_ac_power);
        dataMap.put("increase", R.mipmap.icon_rc_ac_increase);
        dataMap.put("decrease", R.mipmap.icon_rc_ac_decrease);
        dataMap.put("mode", R.mipmap.icon_rc_ac_mode);
        dataMap.put("wind_speed", R.mipmap.icon_rc_ac_wind_speed);
        dataMap.put("windsweeper", R.mipmap.icon_rc_ac_windsweeper);

        matchMap.put("power", R.mipmap.icon_rc_ac_power_match);
        matchMap.put("increase", R.mipmap.icon_rc_ac_increase_match);
        matchMap.put("decrease", R.mipmap.icon_rc_ac_decrease_match);
        matchMap.put("mode", R.mipmap.icon_rc_ac_mode_match);
        matchMap.put("wind_speed", R.mipmap.icon_rc_ac_wind_speed_match);
        matchMap.put("windsweeper", R.mipmap.icon_rc_ac_windsweeper_match);
    }

    /**
     * The normal icon of the action's button.
     */
    public static int getIcon(String action) {
        Integer icon = dataMap.get(action);
        return icon == null ? 0 : icon;
    }

    /**
     * The icon of the action's button once the appliance answered the key.
     */
    public static int getMatchIcon(String action) {
        Integer icon = matchMap.get(action);
        return icon == null ? 0 : icon;
    }
}
