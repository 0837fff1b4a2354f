package com.elralio.smarthome.support.mqtt;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;

public class PublishHelper {

    public static boolean publishRequest(String message) {
        MQTTManager mqttManager = MainApplication.getApplication().getMqttManager();
        WLog.i("发送mqtt req消息：" + message);
        // Each user has its own topic, so user ID 42 gives "biz/user/calvarex/42/req". The message
        // goes through CipherUtil.createCloudMessage before publish, and the publish result is
        // returned.
        return mqttManager.publish("biz/user/calvarex/"+ Preference.getPreferences().getUserID() +"/req", CipherUtil.createCloudMessage(message));
    }

}
