package com.elralio.smarthome.ui.device.remotecontrol.data;

import com.elralio.smarthome.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The keys of the infrared TV remote. Each action names a button, which the layouts tag
 * "btn_" + action (e.g. "btn_volume_up"), and maps to the button's icon. The number keys
 * (num_0 .. num_9) sit on the number panel (RCTVNumberPanelFragment), the others on the remote.
 */
public class RCDataMapTv {

    /**
     * action to the icon of its button, in panel order.
     */
    public static final HashMap<String, Integer> dataMap = new LinkedHashMap<>();

    static {
        dataMap.put("power", R.mipmap.icon_rc_tv_power);
        dataMap.put("mute", R.mipmap.icon_rc_tv_mute);
        dataMap.put("volume_up", R.mipmap.icon_rc_tv_volume_up);
        dataMap.put("volume_down", R.mipmap.icon_rc_tv_volume_down);
        dataMap.put("channel_up", R.mipmap.icon_rc_tv_channel_up);
        dataMap.put("channel_down", R.mipmap.icon_rc_tv_channel_down);
        dataMap.put("up", R.mipmap.icon_rc_tv_up);
        dataMap.put("down", R.mipmap.icon_rc_tv_down);
        dataMap.put("left", R.mipmap.icon_rc_tv_left);
        dataMap.put("right", R.mipmap.icon_rc_tv_right);
        dataMap.put("ok", R.mipmap.icon_rc_tv_ok);
        dataMap.put("menu", R.mipmap.icon_rc_tv_menu);
        dataMap.put("back", R.mipmap.icon_rc_tv_back);
        dataMap.put("home", R.mipmap.icon_rc_tv_home);
        dataMap.put("num_0", R.mipmap.icon_rc_tv_num_0);
        dataMap.put("num_1", R.mipmap.icon_rc_tv_num_1);
        dataMap.put("num_2", R.mipmap.icon_rc_tv_num_2);
        dataMap.put("num_3", R.mipmap.icon_rc_tv_num_3);
        dataMap.put("num_4", R.mipmap.icon_rc_tv_num_4);
        dataMap.put("num_5", R.mipmap.icon_rc_tv_num_5);
        dataMap.put("num_6", R.mipmap.icon_rc_tv_num_6);
        dataMap.put("num_7", R.mipmap.icon_rc_tv_num_7);
        dataMap.put("num_8", R.mipmap.icon_rc_tv_num_8);
        dataMap.put("num_9", R.mipmap.icon_rc_tv_num_9);
    }
}
