package com.elralio.smarthome.support.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elralio.smarthome.support.log.WLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one connection to the cloud's MQTT broker (Eclipse Paho, asynchronous client).
 * <p>
 * connect() opens it with the will set before; once connected (again after an automatic
 * reconnect) it subscribes to every Topic given. A message that arrives is handed, on the main
 * thread, to the parser of the Topic it came on. publish() sends a text message; disconnect()
 * closes the connection and forgets the topics.
 */
public class MQTTManager {

    private static final String TAG = "MQTTManager";
    private static final int QOS = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile MqttAsyncClient client;
    private volatile List<Topic> topics = new ArrayList<>();

    private String willTopic;
    private String willMessage;
    private int willQos;
    private boolean willRetained;

    public MQTTManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the will that the next connect() registers with the broker.
     */
    public void setWill(String topic, String message, int qos, boolean retained) {
        this.willTopic = topic;
        this.willMessage = message;
        this.willQos = qos;
        this.willRetained = retained;
    }

    /**
     * Opens the connection to protocol://hostAndPort (tcp when no protocol is given) as user, and
     * subscribes to topicList once connected. A connection that is already open is closed first.
     */
    public void connect(String user, String password, String hostAndPort, String protocol, List<Topic> topicList) {
        disconnect();
        String serverURI = (TextUtils.isEmpty(protocol) ? "tcp" : protocol) + "://" + hostAndPort;
        topics = topicList == null ? new ArrayList<Topic>() : new ArrayList<>(topicList);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        if (!TextUtils.isEmpty(user)) {
            options.setUserName(user);
        }
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        if (!TextUtils.isEmpty(willTopic) && willMessage != null) {
            options.setWill(willTopic, willMessage.getBytes(StandardCharsets.UTF_8), willQos, willRetained);
        }
        try {
            MqttAsyncClient newClient = new MqttAsyncClient(serverURI, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            newClient.setCallback(new ClientCallback(newClient));
            client = newClient;
            WLog.i(TAG, "connect " + serverURI);
            newClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    WLog.i(TAG, "connected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    WLog.e(TAG, "connect failed", exception);
                }
            });
        } catch (MqttException e) {
            WLog.e(TAG, "connect failed", e);
        }
    }

    public boolean isConnected() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    /**
     * Sends message on topic. True when it was handed to the connection, false when there is no
     * connection or no message.
     */
    public boolean publish(String topic, String message) {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected() || message == null) {
            return false;
        }
        try {
            c.publish(topic, message.getBytes(StandardCharsets.UTF_8), QOS, false);
            return true;
        } catch (MqttException e) {
            WLog.e(TAG, "publish failed", e);
            return false;
        }
    }

    /**
     * Closes the connection, if any, and forgets the topics; later messages are dropped.
     */
    public void disconnect() {
        final MqttAsyncClient c = client;
        client = null;
        topics = new ArrayList<>();
        if (c == null) {
            return;
        }
        try {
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

    private void subscribe(MqttAsyncClient c) {
        List<Topic> list = topics;
        if (list.isEmpty()) {
            return;
        }
        String[] names = new String[list.size()];
        int[] qos = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).topic;
            qos[i] = QOS;
        }
        try {
            c.subscribe(names, qos);
        } catch (MqttException e) {
            WLog.e(TAG, "subscribe failed", e);
        }
    }

    private void dispatch(String topicName, final String payload) {
        for (final Topic topic : topics) {
            if (TextUtils.equals(topic.topic, topicName)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        topic.parser.parseMessage(payload);
                    }
                });
                return;
            }
        }
    }

    /**
     * Callbacks of one client; they do nothing once that client has been replaced or closed.
     */
    private class ClientCallback implements MqttCallbackExtended {
        private final MqttAsyncClient owner;

        ClientCallback(MqttAsyncClient owner) {
            this.owner = owner;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (owner == client) {
                subscribe(owner);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            WLog.i(TAG, "connection lost: " + cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if (owner == client) {
                dispatch(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
