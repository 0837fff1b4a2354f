package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in cloud (not a rebuild of the real cloud): one HTTP request as the endpoints see it:
 * query and form parameters, the JSON body, and the app's headers (W-TID, W-TOKEN).
 */
public class CloudRequest {
    public final String method;
    public final String path;
    public final Map<String, String> params = new HashMap<>();
    public final JSONObject body;
    /** The request body as sent (a multipart upload's bytes). */
    public final byte[] raw;
    private final HttpExchange exchange;

    CloudRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        parseParams(exchange.getRequestURI().getRawQuery());
        raw = readAll(exchange.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject json = null;
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseParams(text);
        } else if (text.trim().startsWith("{")) {
            json = JSON.parseObject(text);
        }
        this.body = json != null ? json : new JSONObject();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A value from the JSON body, else from the query or form parameters. */
    public String get(String name) {
        String value = body.getString(name);
        return value != null ? value : params.get(name);
    }

    private void parseParams(String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
