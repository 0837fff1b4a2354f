package com.elralio.smarthome.support.mqtt.parser;

import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.log.WLog;

/**
 * Messages on biz/user/calvarex/{userId}/{appId}/notice: notices for this terminal only,
 * CipherUtil-encoded JSON. Nothing in the app consumes them yet, so they are decoded and logged.
 */
public class NoticeMessageParser implements IMessageParser {

    private static final String TAG = "NoticeMessageParser";

    @Override
    public void parseMessage(String message) {
        WLog.i(TAG, "收到mqtt notice消息：" + CipherUtil.decodeCloudMessage(message));
    }
}
