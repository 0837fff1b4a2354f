package com.elralio.smarthome.support.mqtt.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.handler.GatewayMessageHandler;
import com.elralio.smarthome.support.mqtt.handler.LockMessageHandler;
import com.elralio.smarthome.support.mqtt.handler.ThingRegisterMessageHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages on biz/user/calvarex/{userId}/data.
 * <p>
 * Payload: CipherUtil-encoded text of one JSON object, read as {@link MqttDataBean}:
 * <pre>
 * {"thingId": "dev01",            // Device.deviceId, required
 *  "method": "report",            // "report", "remove" or "event"
 *  "productCode": "SW_ZJ01",      // optional
 *  "parentThing": "gw01",         // optional
 *  "identifier": "...",           // event name, for "event"
 *  "args": {...},                 // a JSON object (see below)
 *  "timeStamp": 1700000000000}
 * </pre>
 * <ul>
 * <li>"report": args holds the reported properties that changed, in the form the screens read,
 * each {"Name": {"value": v}}, e.g. {"PowerSwitch_1": {"value": 1}}. They are merged, key by key,
 * into the cached device's thingData (properties.metadata.reported) and DeviceEvent(1, device) is
 * posted.</li>
 * <li>"remove": the device is gone (unbound, child deleted); it leaves DeviceCache and
 * DeviceEvent(3, device) is posted.</li>
 * <li>every message is then offered to the IDataMessageHandlers in turn, until one takes it; e.g.
 * "event" with identifier "ModifyPasswordNotification", args {"status": 0}, is taken by
 * GatewayMessageHandler.</li>
 * </ul>
 * A message about a device that is not in DeviceCache changes nothing there.
 * Online status comes on the status topic (StatusMessageParser).
 */
public class DataMessageParser implements IMessageParser {

    private static final String TAG = "DataMessageParser";

    private static final String METHOD_REPORT = "report";
    private static final String METHOD_REMOVE = "remove";

    private final List<IDataMessageHandler> handlers = new ArrayList<>();

    public DataMessageParser() {
        handlers.add(new GatewayMessageHandler());
        handlers.add(new ThingRegisterMessageHandler());
        handlers.add(new LockMessageHandler());
    }

    @Override
    public void parseMessage(String message) {
        String json = CipherUtil.decodeCloudMessage(message);
        WLog.i(TAG, "收到mqtt data消息：" + json);
        if (json == null) {
            return;
        }
        try {
            MqttDataBean bean = JSON.parseObject(json, MqttDataBean.class);
            if (bean == null) {
                return;
            }
            if (METHOD_REPORT.equals(bean.method)) {
                onReport(bean);
            } else if (METHOD_REMOVE.equals(bean.method)) {
                onRemove(bean);
            }
            for (IDataMessageHandler handler : handlers) {
                if (handler.parseMessage(bean)) {
                    break;
                }
            }
        } catch (Exception e) {
            WLog.e(TAG, "bad data message", e);
        }
    }

    private void onReport(MqttDataBean bean) {
        Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);
        if (device == null) {
            return;
        }
        ThingData thingData = device.getThingData();
        thingData.thingId = device.deviceId;
        ThingData.Metadata metadata = thingData.getProperties().getMetadata();
        JSONObject reported = metadata.getReported() == null ? null : JSON.parseObject(metadata.getReported());
        if (reported == null) {
            reported = new JSONObject();
        }
        JSONObject changed = bean.args == null ? null : JSON.parseObject(bean.args);
        if (changed != null) {
            reported.putAll(changed);
        }
        metadata.setReported(reported.toJSONString());
        EventBus.getDefault().post(new DeviceEvent(1, device));
    }

    private void onRemove(MqttDataBean bean) {
        DeviceCache deviceCache = MainApplication.getApplication().getDeviceCache();
        Device device = deviceCache.get(bean.thingId);
        if (device == null) {
            return;
        }
        deviceCache.remove(device);
        EventBus.getDefault().post(new DeviceEvent(3, device));
    }
}
