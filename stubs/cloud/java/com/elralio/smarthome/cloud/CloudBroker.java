package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in cloud (not a rebuild of the real cloud): its MQTT side, a Moquette broker on 127.0.0.1.
 * The app connects with the user and password that the login handed out. A command the app
 * publishes on biz/user/calvarex/{userId}/req is decoded, and a "set" is merged into the device's
 * reported properties; the change goes back on biz/user/calvarex/{userId}/data.
 */
public class CloudBroker {
    private static final Pattern REQ_TOPIC = Pattern.compile("biz/user/calvarex/([^/]+)/req");

    private final CloudState state;
    private final Server server = new Server();
    /** clientId to the topics it subscribed, while it is connected. */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private int port;

    public CloudBroker(CloudState state) {
        this.state = state;
    }

    public void start(int port) throws IOException {
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        properties.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        IConfig config = new MemoryConfig(properties);
        server.startServer(config, Collections.singletonList(new RequestHandler()),
                null, new TokenAuthenticator(), null);
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stopServer();
    }

    /** True while some connected client subscribes to exactly this topic. */
    public boolean hasSubscriber(String topic) {
        for (Set<String> topics : subscriptions.values()) {
            if (topics.contains(topic)) {
                return true;
            }
        }
        return false;
    }

    /** Publishes a message on a topic of the user (biz/user/calvarex/{userId}/...), encoded with the user's key. */
    public void publish(String topic, String message) {
        String userId = topic.split("/")[3];
        byte[] bytes = CloudCipher.encode(state, userId, message).getBytes(StandardCharsets.UTF_8);
        MqttPublishMessage publish = new MqttPublishMessage(
                new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                new MqttPublishVariableHeader(topic, 0),
                Unpooled.copiedBuffer(bytes));
        server.internalPublish(publish, "stand-in-cloud");
    }

    /** A command from the app, decoded from its .../req topic. */
    void onRequest(String userId, String command) {
        JSONObject request = JSON.parseObject(command);
        String thingId = request.getString("thingId");
        String identifier = request.getString("identifier");
        JSONObject device = state.devices.get(thingId);
        if (device == null) {
            System.out.println("[cloud] command for unknown device " + thingId + ": " + command);
            return;
        }
        if ("set".equals(identifier)) {
            JSONObject args = request.getJSONObject("args");
            JSONObject changed = state.mergeReported(thingId, args == null ? new JSONObject() : args);
            publish("biz/user/calvarex/" + userId + "/data", CloudMessages.propertiesChanged(device, changed));
        } else if (commands.containsKey(identifier)) {
            commands.get(identifier).handle(userId, device, request);
        } else {
            System.out.println("[cloud] command not handled by the stand-in: " + command);
        }
    }

    /** A command of one identifier (other than "set") from the app. */
    public interface Command {
        void handle(String userId, JSONObject device, JSONObject request);
    }

    /** Registers the handler of the commands with that identifier. */
    public void onCommand(String identifier, Command command) {
        commands.put(identifier, command);
    }

    /** The handler registered for that identifier, or null; a later handler may pass on what it doesn't take. */
    public Command command(String identifier) {
        return commands.get(identifier);
    }

    /** MQTT user and password are the uId and the token that the login handed out. */
    private class TokenAuthenticator implements IAuthenticator {
        @Override
        public boolean checkValid(String clientId, String username, byte[] password) {
            if (username == null || password == null) {
                return false;
            }
            String uId = state.userOfToken(new String(password, StandardCharsets.UTF_8));
            return username.equals(uId);
        }
    }

    private class RequestHandler extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stand-in-cloud";
        }

        @Override
        public Class<?>[] getInterceptedMessageTypes() {
            return new Class<?>[]{InterceptPublishMessage.class, InterceptSubscribeMessage.class,
                    InterceptDisconnectMessage.class, InterceptConnectionLostMessage.class};
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            subscriptions.computeIfAbsent(msg.getClientID(), id -> ConcurrentHashMap.newKeySet())
                    .add(msg.getTopicFilter());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            subscriptions.remove(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            subscriptions.remove(msg.getClientID());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                Matcher matcher = REQ_TOPIC.matcher(msg.getTopicName());
                if (matcher.matches()) {
                    ByteBuf payload = msg.getPayload();
                    byte[] bytes = new byte[payload.readableBytes()];
                    payload.getBytes(payload.readerIndex(), bytes);
                    String command = CloudCipher.decode(state, matcher.group(1), new String(bytes, StandardCharsets.UTF_8));
                    onRequest(matcher.group(1), command);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                super.onPublish(msg);
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
