package com.elralio.smarthome.ui.device.music.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported properties of the background-music players (BM_S7, BM_XW), each as {"value": v}:
 * <pre>
 * {"PlayState": {"value": 1}, "Volume": {"value": 40}, "SongName": {"value": "..."}}
 * </pre>
 */
public class MusicData {
    public IntegerValueBean PlayState;  // 0 暂停, 1 播放
    public IntegerValueBean Volume;     // 音量 0..100
    public StringValueBean SongName;    // 当前歌曲

    /**
     * One property in a device's reported data, kept as text.
     */
    public static class StringValueBean {
        public String value;
    }
}
