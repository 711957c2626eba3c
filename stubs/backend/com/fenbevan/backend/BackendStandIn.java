/*
 * Stand-in for the app's backend (Google Cloud Endpoints), which can't be had here: a small HTTP
 * server on a free loopback port that answers the app's three calls from what they send. Point the
 * app at it through the "rootUrl" preference, set to rootUrl(). It keeps each request it gets, by
 * method, so that a run can see what reached it. It sends no pushes: a run sends those itself.
 */
package com.fenbevan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {

    // The connection settings that a CallResponse answer carries.
    private final String stunUrl = "stun:localhost:3478";
    private final String[] turnUris = {"turn:localhost:3478?transport=udp", "turn:localhost:3478?transport=tcp"};
    private final String turnPassword = "turn-secret";
    private final int videoBitRate = 500;
    private final int audioBitRate = 32;
    private final int videoFPS = 15;

    private final HttpServer server;
    private final Set<String> registeredIds = new HashSet<String>();
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<String, List<JsonObject>>();

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/_ah/api/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/_ah/api/";
    }

    /** The bodies that the method ("register", "CallInvite", "CallResponse") has received. */
    public List<JsonObject> received(String method) {
        List<JsonObject> bodies = received.get(method);
        return bodies == null ? new ArrayList<JsonObject>() : bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        JsonObject body = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        received.computeIfAbsent(method, k -> new CopyOnWriteArrayList<JsonObject>()).add(body);

        JsonObject answer;
        if (path.endsWith("registration/v1/register") && body.has("id")) {
            answer = register(body);
        } else if (path.endsWith("apiCallResponse/v1/CallInvite")) {
            answer = new JsonObject();
            answer.addProperty("status", body.has("calleeId") && body.has("callerId") ? 1 : 0);
        } else if (path.endsWith("apiCallResponse/v1/CallResponse")) {
            answer = callConfig(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject register(JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("isNewUser", registeredIds.add(request.get("id").getAsString()));
        return answer;
    }

    /** The settings for a call between the caller and callee that the CallInfo names. */
    private JsonObject callConfig(JsonObject callInfo) {
        String callerId = callInfo.get("callerId").getAsString();
        String calleeId = callInfo.get("calleeId").getAsString();

        JsonObject stun = new JsonObject();
        stun.addProperty("urls", stunUrl);
        JsonArray iceServers = new JsonArray();
        iceServers.add(stun);
        JsonObject pcConfig = new JsonObject();
        pcConfig.add("iceServers", iceServers);

        JsonArray uris = new JsonArray();
        for (String uri : turnUris) {
            uris.add(uri);
        }
        JsonObject turnData = new JsonObject();
        turnData.addProperty("username", calleeId);
        turnData.addProperty("password", turnPassword);
        turnData.add("uris", uris);

        JsonObject config = new JsonObject();
        config.addProperty("callId", callerId + "-" + calleeId);
        config.addProperty("pcConfig", pcConfig.toString());
        config.addProperty("turnData", turnData.toString());
        config.addProperty("webSocketURL", "ws://localhost:" + server.getAddress().getPort() + "/ws/" + callerId + "-" + calleeId);
        config.addProperty("isRelayOnly", false);
        config.addProperty("videoBitRate", videoBitRate);
        config.addProperty("audioBitRate", audioBitRate);
        config.addProperty("videoFPS", videoFPS);
        return config;
    }
}
