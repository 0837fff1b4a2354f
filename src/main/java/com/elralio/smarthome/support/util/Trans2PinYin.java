package com.elralio.smarthome.support.util;

import android.icu.text.Transliterator;

/**
 * Chinese text to its pinyin, used as the sort key of device names. The conversion is the
 * platform's ICU transliterator (Han to Latin, then accents dropped), so "客厅灯" gives
 * "ke ting deng" and latin letters and digits pass through.
 */
public class Trans2PinYin {
    private static Transliterator transliterator;

    public static synchronized String trans2PinYin(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(text);
    }
}
