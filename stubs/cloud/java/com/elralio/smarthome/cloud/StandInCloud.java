package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in cloud: a plain stand-in for the app's cloud on this machine, NOT a rebuild of the
 * real cloud. It answers the app's HTTP calls on 127.0.0.1 in the shapes the app's beans parse
 * ({"resultCode": "0", "resultDesc": ..., "data": ...}) from state kept in memory and seeded from
 * cloud/seed.json, and runs an MQTT broker (Moquette) on the next port, where the app's commands
 * change the devices' reported properties.
 * <p>
 * Each endpoint is one small handler registered with {@link #route}; SsoEndpoints and
 * DeviceEndpoints hold the ones there are.
 * <p>
 * From tests: {@code StandInCloud cloud = StandInCloud.start(StandInCloud.portFromSetting());
 * ... cloud.stop();}. From a shell: main(), on the port of the app's setting (the system property
 * smarthome.cloud, default http://127.0.0.1:18080), or on the port given as first argument.
 */
public class StandInCloud {
    /** The app's one setting for the cloud's address (see ApiConstant). */
    public static final String SETTING = "smarthome.cloud";
    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:18080";

    private final CloudState state;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    /** path to a fixed file served as is: content type and bytes. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private final CloudBroker broker;

    public StandInCloud(CloudState state) {
        this.state = state;
        this.broker = new CloudBroker(state);
        SsoEndpoints.register(this);
        DeviceEndpoints.register(this);
        HomeEndpoints.register(this);
        GuardEndpoints.register(this);
        RecordEndpoints.register(this);
        ShareEndpoints.register(this);
        AutomationEndpoints.register(this);
        MineEndpoints.register(this);
        SafetyEndpoints.register(this);
        SwitchEndpoints.register(this);
        RemoteEndpoints.register(this);
        ClimateEndpoints.register(this);
        LockEndpoints.register(this);
        LechangeEndpoints.register(this);
        EzvizEndpoints.register(this);
        DeviceMoreEndpoints.register(this);
        AddEndpoints.register(this);
        AddCamEndpoints.register(this);
    }

    /** The port of the app's setting. */
    public static int portFromSetting() {
        return URI.create(System.getProperty(SETTING, DEFAULT_ADDRESS)).getPort();
    }

    /**
     * Starts a cloud with the seeded state: HTTP on port (0: any free one), MQTT on port + 1 (any
     * free one when port is 0).
     */
    public static StandInCloud start(int port) throws IOException {
        StandInCloud cloud = new StandInCloud(CloudState.fromSeed());
        cloud.startServers(port);
        return cloud;
    }

    private void startServers(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        broker.start(port == 0 ? freePort() : port + 1);
    }

    public void stop() {
        broker.stop();
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
    }

    public CloudState state() {
        return state;
    }

    public CloudBroker broker() {
        return broker;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int mqttPort() {
        return broker.getPort();
    }

    /** Registers the handler of one path (e.g. "/sso/terminal"); any HTTP method. */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** The handler registered for that path, or null; a later handler may pass on what it doesn't take. */
    public Endpoint endpoint(String path) {
        return routes.get(path);
    }

    /** Serves content at path as it is (a web page, an uploaded picture), not wrapped as an answer. */
    public void file(String path, String contentType, byte[] content) {
        files.put(path, new Object[]{contentType, content});
    }

    /** The user of the request's W-TOKEN header; a token the cloud never gave out is refused. */
    public String userOf(CloudRequest request) throws CloudException {
        String uId = state.userOfToken(request.header("W-TOKEN"));
        if (uId == null) {
            throw new CloudException("20005", "登录已失效，请重新登录");
        }
        return uId;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Object[] file = files.get(path);
            if (file != null) {
                log(exchange, 200, (String) file[0]);
                reply(exchange, 200, (String) file[0], (byte[]) file[1]);
                return;
            }
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                log(exchange, 404, "no such endpoint in the stand-in");
                reply(exchange, 404, "{\"resultCode\":\"404\",\"resultDesc\":\"Not Found\"}");
                return;
            }
            JSONObject answer = new JSONObject(true);
            try {
                Object data = endpoint.handle(new CloudRequest(exchange));
                if (data instanceof PlainAnswer) {
                    log(exchange, 200, "as is");
                    reply(exchange, 200, ((PlainAnswer) data).json.toJSONString());
                    return;
                }
                answer.put("resultCode", "0");
                answer.put("resultDesc", "success");
                answer.put("data", data);
            } catch (CloudException e) {
                answer.put("resultCode", e.resultCode);
                answer.put("resultDesc", e.getMessage());
            }
            log(exchange, 200, answer.getString("resultCode"));
            reply(exchange, 200, answer.toJSONString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"resultCode\":\"500\",\"resultDesc\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void log(HttpExchange exchange, int status, String result) {
        System.out.println("[cloud] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + status + " " + result);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : portFromSetting();
        final StandInCloud cloud = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        System.out.println("[cloud] stand-in cloud: HTTP http://127.0.0.1:" + cloud.httpPort()
                + ", MQTT tcp://127.0.0.1:" + cloud.mqttPort() + ", account "
                + cloud.state().user.getString("phone") + " / " + cloud.state().user.getString("password"));
        Thread.currentThread().join();
    }
}
