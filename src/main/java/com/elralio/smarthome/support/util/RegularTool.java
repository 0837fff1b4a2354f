package com.elralio.smarthome.support.util;

import java.util.regex.Pattern;

/**
 * Checks of what the user types in.
 */
public class RegularTool {

    /**
     * A mainland China mobile number: 11 digits, "1" then 3 to 9, e.g. 13812345678.
     */
    private static final Pattern CHINA_PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * False for null, empty, spaces or a number that doesn't match, e.g. "12812345678".
     */
    public static boolean isLegalChinaPhoneNumber(String phone) {
        return phone != null && CHINA_PHONE_NUMBER.matcher(phone).matches();
    }
}
