package com.elralio.smarthome.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * A plain stand-in for a ZT gateway in its set-up mode: the phone, on the gateway's own hotspot,
 * reaches its HTTP interface at the hotspot's DHCP gateway address (tests: 127.0.0.1) on the port
 * of the app's setting smarthome.zt.port. GET /api/info gives its serial number and whether it knows
 * its cloud; POST /api/init {server} tells it the cloud (a wired gateway then reaches it), POST
 * /api/wifi {ssid, password} the home network it joins (then it reaches the cloud). Answers
 * {"code": 0, "msg": "ok", "data": ...}. onOnline runs when it reaches the cloud.
 */
public class ZTGatewayDevice implements Closeable {
    public static final String PORT_SETTING = "smarthome.zt.port";

    private final HttpServer server;
    private final String sn;
    private final boolean wired;
    private final Runnable onOnline;
    /** What the phone told it. */
    public volatile String cloud, ssid, password;

    public ZTGatewayDevice(String sn, boolean wired, Runnable onOnline) throws IOException {
        this.sn = sn;
        this.wired = wired;
        this.onOnline = onOnline;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/api/", this::serve);
        server.start();
    }

    /** The port of the app's setting, set to a free one when the setting is unset. */
    private static int port() throws IOException {
        if (System.getProperty(PORT_SETTING) == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty(PORT_SETTING, String.valueOf(socket.getLocalPort()));
            }
        }
        return Integer.parseInt(System.getProperty(PORT_SETTING));
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(read(exchange.getRequestBody()));
        JSONObject data = new JSONObject(true);
        switch (exchange.getRequestURI().getPath()) {
            case "/api/info":
                data.put("sn", sn);
                data.put("isinit", cloud == null ? 0 : 1);
                break;
            case "/api/init":
                cloud = body.getString("server");
                if (wired) {
                    onOnline.run();
                }
                break;
            case "/api/wifi":
                ssid = body.getString("ssid");
                password = body.getString("password");
                onOnline.run();
                break;
            default:
                break;
        }
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("msg", "ok");
        answer.put("data", data);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.size() == 0 ? "{}" : out.toString("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
