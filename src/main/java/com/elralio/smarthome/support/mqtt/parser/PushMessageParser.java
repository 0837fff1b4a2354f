package com.elralio.smarthome.support.mqtt.parser;

import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.log.WLog;

/**
 * Messages on biz/user/calvarex/{userId}/push: notifications pushed to the user (alarms and
 * other records), CipherUtil-encoded JSON. Nothing in the app consumes them yet, so they are
 * decoded and logged.
 */
public class PushMessageParser implements IMessageParser {

    private static final String TAG = "PushMessageParser";

    @Override
    public void parseMessage(String message) {
        WLog.i(TAG, "收到mqtt push消息：" + CipherUtil.decodeCloudMessage(message));
    }
}
