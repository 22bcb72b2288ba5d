package com.dravanex.fake;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for the maker's device-registration server: a com.sun.net.httpserver
 * server on 127.0.0.1 that registers a POST of the form fields appId, mac and model (HTTP 200)
 * and refuses a request that lacks one of them (HTTP 400).
 */
public final class RegistrationServer implements AutoCloseable {

    /** "appId/mac/model" of each registered request. */
    public final List<String> registered = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RegistrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/register";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = field.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) form.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
        }
        boolean ok = "POST".equals(exchange.getRequestMethod())
                && form.keySet().containsAll(List.of("appId", "mac", "model"));
        if (ok) registered.add(form.get("appId") + "/" + form.get("mac") + "/" + form.get("model"));
        exchange.sendResponseHeaders(ok ? 200 : 400, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
