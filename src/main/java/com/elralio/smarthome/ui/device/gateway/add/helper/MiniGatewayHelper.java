/*
 * Drives the AP-mode setup of the mini gateway over MQTT and reports each step as a
 * MiniGatewayConnectEvent on the default EventBus. connect replaces any earlier session and opens
 * an asynchronous client. Once connected, it subscribes to the device's response topic and sends
 * the handshake; setWifiConfig then sends the home network. Answers are routed by their "cmd" to
 * the matching step, and each request has a 10 s main-thread timeout that an answer or disconnect
 * cancels. The client field is the shared state: callbacks from a client that is no longer current
 * are dropped, so a late reply from an old session posts nothing.
 */
package com.elralio.smarthome.ui.device.gateway.add.helper;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.support.log.WLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;

/**
 * 迷你网关（AP配网模式）配网：手机连上网关的热点后，连接网关自带的MQTT服务（"ip:1883"），
 * 握手后把家庭WiFi发给网关。每一步的结果以MiniGatewayConnectEvent发出。
 * <p>
 * The app (user name deviceID) sends {"cmd": ..., "from": deviceID, ...} on config/request and the
 * gateway answers {"cmd": ..., "result": 0} on config/response/{deviceID}. Commands: "getInfo"
 * (handshake), "setWifi" with "ssid" and "password". No answer within 10 s counts as result -1.
 */
public class MiniGatewayHelper {
    private static final String TAG = "MiniGatewayHelper";
    private static final String TOPIC_REQUEST = "config/request";
    private static final String TOPIC_RESPONSE = "config/response/";
    private static final String CMD_GET_INFO = "getInfo";
    private static final String CMD_SET_WIFI = "setWifi";
    /**
     * Milliseconds; both request timeouts use it.
     */
    private static final int ANSWER_TIMEOUT = 10 * 1000;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static MiniGatewayHelper instance;

    public static MiniGatewayHelper getInstance() {
        if (instance == null) {
            synchronized (MiniGatewayHelper.class) {
                if (instance == null) {
                    instance = new MiniGatewayHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Timeouts run on the main looper, so timeout events are posted from the main thread, while
     * answers and connect results come from the MQTT client's threads; subscribers choose their
     * own thread mode.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one live session, or null when there is none. Written by connect and disconnect, and
     * compared by each client callback to tell the current session from a replaced one.
     */
    private volatile MqttAsyncClient client;
    private String deviceID;

    /**
     * Fires when no "getInfo" answer came within ANSWER_TIMEOUT; it is a fixed instance so
     * removeCallbacks can cancel it by identity.
     */
    private final Runnable handshakeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            post(MiniGatewayConnectEvent.ACTION_HANDSHAKE, -1);
        }
    };
    private final Runnable setWifiTimeoutTask = new Runnable() {
        @Override
        public void run() {
            post(MiniGatewayConnectEvent.ACTION_SET_WIFI, -1);
        }
    };

    private MiniGatewayHelper() {
    }

    /**
     * Connects to the gateway's broker at mqttUrl ("host:port") and, once connected, asks the
     * gateway for its information. A connection already open is closed first.
     */
    public void connect(String clientId, String deviceID, String mqttUrl) {
        // Cancels both pending timeouts and closes the previous client, so a second connect starts
        // from a clean state.
        disconnect();
        // Set before connecting because the response topic and the "from" field of each request
        // are built from it; for example "abc" gives the topic "config/response/abc".
        this.deviceID = deviceID;
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session with in-memory persistence, so nothing from an earlier session is
        // restored.
        options.setCleanSession(true);
        // In seconds, as the Paho option takes it.
        options.setConnectionTimeout(10);
        options.setUserName(deviceID);
        try {
            final MqttAsyncClient newClient = new MqttAsyncClient("tcp://" + mqttUrl, clientId, new MemoryPersistence());
            newClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    WLog.i(TAG, "connection lost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Drops messages from a client that a later connect or disconnect has
                    // replaced.
                    if (client == newClient) {
                        onAnswer(new String(message.getPayload(), StandardCharsets.UTF_8));
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Made current before connect is called, so the listener's identity check already
            // matches when it runs.
            client = newClient;
            WLog.i(TAG, "connect " + mqttUrl);
            newClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // A connect that finishes after the client was replaced posts nothing.
                    if (client != newClient) {
                        return;
                    }
                    post(MiniGatewayConnectEvent.ACTION_CONNECT, 0);
                    subscribeAndHandshake(newClient);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    WLog.e(TAG, "connect failed", exception);
                    if (client == newClient) {
                        post(MiniGatewayConnectEvent.ACTION_CONNECT, -1);
                    }
                }
            });
        } catch (MqttException e) {
            WLog.e(TAG, "connect failed", e);
            // The failure is reported at once, with no timeout pending.
            post(MiniGatewayConnectEvent.ACTION_CONNECT, -1);
        }
    }

    private void subscribeAndHandshake(final MqttAsyncClient c) {
        try {
            // QoS 1 subscription; the handshake is only sent once the subscription is confirmed,
            // so the answer cannot arrive before the app is listening for it.
            c.subscribe(TOPIC_RESPONSE + deviceID, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    JSONObject request = new JSONObject();
                    request.put("cmd", CMD_GET_INFO);
                    // Scheduled before publishing so that an answer coming back quickly always
                    // finds a timeout to cancel; a failed publish cancels it and reports -1 at
                    // once.
                    handler.postDelayed(handshakeTimeoutTask, ANSWER_TIMEOUT);
                    if (!publish(request)) {
                        handler.removeCallbacks(handshakeTimeoutTask);
                        post(MiniGatewayConnectEvent.ACTION_HANDSHAKE, -1);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    post(MiniGatewayConnectEvent.ACTION_HANDSHAKE, -1);
                }
            });
        } catch (MqttException e) {
            WLog.e(TAG, "subscribe failed", e);
            post(MiniGatewayConnectEvent.ACTION_HANDSHAKE, -1);
        }
    }

    /**
     * Sends the home network the gateway is to join; the answer comes as an event of action 3.
     */
    public void setWifiConfig(String ssid, String password) {
        JSONObject request = new JSONObject();
        request.put("cmd", CMD_SET_WIFI);
        request.put("ssid", ssid);
        request.put("password", password);
        // Same order as the handshake. Calling this twice schedules the task twice, and the single
        // removeCallbacks on an answer clears both.
        handler.postDelayed(setWifiTimeoutTask, ANSWER_TIMEOUT);
        if (!publish(request)) {
            handler.removeCallbacks(setWifiTimeoutTask);
            post(MiniGatewayConnectEvent.ACTION_SET_WIFI, -1);
        }
    }

    private boolean publish(JSONObject request) {
        MqttAsyncClient c = client;
        // Not connected yet, or already disconnected: the caller reports -1 right away instead of
        // waiting for the timeout.
        if (c == null || !c.isConnected()) {
            return false;
        }
        // The "from" field is added here, so every request carries the device id that the response
        // topic is named after.
        request.put("from", deviceID);
        try {
            // QoS 1, not retained, with a UTF-8 JSON payload such as
            // {"cmd":"getInfo","from":"abc"}.
            c.publish(TOPIC_REQUEST, request.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
            return true;
        } catch (MqttException e) {
            WLog.e(TAG, "publish failed", e);
            return false;
        }
    }

    private void onAnswer(String payload) {
        WLog.i(TAG, "answer " + payload);
        JSONObject answer;
        try {
            answer = JSON.parseObject(payload);
        } catch (Exception e) {
            return;
        }
        if (answer == null) {
            return;
        }
        // A missing "result" reads as 0 with fastjson's getIntValue, so such an answer counts as
        // success.
        int result = answer.getIntValue("result");
        String cmd = answer.getString("cmd");
        // Answers with any other "cmd", or none, are ignored.
        if (CMD_GET_INFO.equals(cmd)) {
            handler.removeCallbacks(handshakeTimeoutTask);
            post(MiniGatewayConnectEvent.ACTION_HANDSHAKE, result);
        } else if (CMD_SET_WIFI.equals(cmd)) {
            handler.removeCallbacks(setWifiTimeoutTask);
            post(MiniGatewayConnectEvent.ACTION_SET_WIFI, result);
        }
    }

    private void post(int action, int result) {
        EventBus.getDefault().post(new MiniGatewayConnectEvent(action, result));
    }

    /**
     * Closes the connection to the gateway, if any; pending answers are no longer awaited.
     */
    public void disconnect() {
        // Pending timeouts are cancelled first, so a closed session cannot report a late -1.
        handler.removeCallbacks(handshakeTimeoutTask);
        handler.removeCallbacks(setWifiTimeoutTask);
        final MqttAsyncClient c = client;
        // Cleared before the asynchronous disconnect, so callbacks of the old client already fail
        // their identity check.
        client = null;
        if (c == null) {
            return;
        }
        try {
            // The client is closed after the disconnect finishes, whether the disconnect succeeds,
            // fails or throws.
            c.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    close(c);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    close(c);
                }
            });
        } catch (MqttException e) {
            close(c);
        }
    }

    private void close(MqttAsyncClient c) {
        try {
            c.close(true);
        } catch (MqttException e) {
            WLog.e(TAG, "close failed", e);
        }
    }
}
