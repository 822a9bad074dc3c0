package com.dalronia.openpass.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the FIDO RP server that SKFidoManager.setUrl names: plain HTTP on loopback. Each
 * request opens a session with a fresh challenge; registrations are kept per app id and user
 * (reg adds one, dereg removes it, auth and tc need one). A response gets "00000000" only when it
 * carries its session's challenge from a registered authenticator, otherwise an error code with
 * a message.
 */
public class FidoServer implements AutoCloseable {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> registrations = new ConcurrentHashMap<>();
    private final List<String> confirmedTransactions = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastCompactSignKey;

    public FidoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String operation : new String[]{"Reg", "Auth", "TC", "SimpleAuth"}) {
            server.createContext("/Mts" + operation + "Request", exchange -> answer(exchange, this::request));
            server.createContext("/Mts" + operation + "Response", exchange -> answer(exchange, this::response));
        }
        server.createContext("/MtsDeRegRequest", exchange -> answer(exchange, this::deregister));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public boolean isRegistered(String appId, String userId) {
        Set<String> keys = registrations.get(appId + "/" + userId);
        return keys != null && !keys.isEmpty();
    }

    public List<String> getConfirmedTransactions() {
        return confirmedTransactions;
    }

    /** The b64pk of the last simple (compact sign) authentication request. */
    public String getLastCompactSignKey() {
        return lastCompactSignKey;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        JSONObject handle(JSONObject request, String path) throws Exception;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = handler.handle(request, exchange.getRequestURI().getPath().trim()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = error("00000099", "Bad request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject request(JSONObject request, String path) throws Exception {
        String operation = request.getString("operation");
        JSONObject session = new JSONObject()
                .put("op", operation)
                .put("appID", request.getString("appid"))
                .put("username", request.getString("userid"))
                .put("challenge", randomText(32));
        if (path.startsWith("/MtsTC")) {
            session.put("transaction", request.getString("content"));
        }
        if (path.startsWith("/MtsSimpleAuth")) {
            lastCompactSignKey = request.getString("b64pk");
        }
        String sessionId = randomText(16);
        sessions.put(sessionId, session);
        return error("00000000", null).put("sessionid", sessionId)
                .put("reg".equals(operation) ? "regrequestmsg" : "authrequestmsg", session.toString());
    }

    private JSONObject response(JSONObject request, String path) throws Exception {
        JSONObject session = sessions.remove(request.getString("sessionid"));
        if (session == null) {
            return error("00000002", "Unknown session");
        }
        boolean registration = path.startsWith("/MtsRegResponse");
        JSONObject response = new JSONObject(request.getString(registration ? "regresponsemsg" : "authresponsemsg"));
        if (!session.getString("challenge").equals(response.optString("challenge"))) {
            return error("00000003", "The response does not carry this session's challenge");
        }
        String who = session.getString("appID") + "/" + session.getString("username");
        String key = response.getString("aaid") + "/" + response.getString("keyID");
        if (registration) {
            registrations.computeIfAbsent(who, k -> Collections.synchronizedSet(new HashSet<>())).add(key);
        } else if (!registrations.getOrDefault(who, Collections.emptySet()).contains(key)) {
            return error("00000004", "The authenticator is not registered for " + session.getString("username"));
        } else if (session.has("transaction")) {
            if (!session.getString("transaction").equals(response.optString("transaction"))) {
                return error("00000005", "The transaction was not confirmed");
            }
            confirmedTransactions.add(session.getString("transaction"));
        }
        return error("00000000", null);
    }

    private JSONObject deregister(JSONObject request, String path) throws Exception {
        Set<String> keys = registrations.getOrDefault(request.getString("appid") + "/" + request.getString("userid"), Collections.emptySet());
        JSONArray list = request.getJSONArray("keyidlist");
        boolean removed = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            removed |= keys.remove(entry.getString("aaid") + "/" + entry.getString("b64keyid"));
        }
        return removed ? error("00000000", null) : error("00000004", "No such registration");
    }

    private static JSONObject error(String code, String message) {
        try {
            JSONObject answer = new JSONObject().put("errorcode", code);
            return message == null ? answer : answer.put("errormessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
