/*
 * Serves every /v6/ route from one handler. The handler reads and gunzips the body, decrypts it
 * unless the route starts with upload/ or the body is empty, and records it. Then, under the
 * object's lock, a queued forced status answers instead. Otherwise token_generator checks the api
 * key and mints a random token, mapped to a username taken from the customer id's SHA-256. Every
 * other non-upload route needs that token as a Bearer header, plus a hash header equal to the
 * token's SHA-256. The crash route answers an upload URL on this server, deleteuser drops the
 * caller's username from every token, and the rest answer OK. Any exception becomes a 500 with the
 * exception text.
 */
package in.pelravex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's server, on 127.0.0.1 at a free port, speaking its protocol: request bodies
 * (gunzipped when sent with Content-Encoding: gzip) are AES/GCM envelopes under the key in the
 * system property "pelravex.encrypt.key"; answers are envelopes under "pelravex.decrypt.key",
 * padded with {@link #padding} dashes. Errors are plain JSON. It keeps what it received, and
 * {@link #failNext} makes it answer the next requests of a route with given statuses.
 */
public final class ServerStandIn implements AutoCloseable {

    /** What one request brought: its route, headers and (decrypted) body. */
    public static final class Exchange {
        public final String route;
        public final Headers headers;
        public final String body;

        Exchange(String route, Headers headers, String body) {
            this.route = route;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final Set<String> apiKeys;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<Exchange> received = new ArrayList<>();
    private final Map<String, Deque<Integer>> forced = new HashMap<>();
    /** Fields added to each token_generator answer, such as "flow_data" or "cancel_sync". */
    public final Map<String, Object> registrationFields = new ConcurrentHashMap<>();
    public volatile int padding = 3;

    public ServerStandIn(String... knownApiKeys) throws IOException {
        apiKeys = Set.of(knownApiKeys);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v6/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v6/";
    }

    /**
     * Answers the next requests of the route with these statuses; 200 answers the status "REFUSED",
     * and 0 drops the connection in the middle of the answer.
     */
    public synchronized void failNext(String route, Integer... statuses) {
        forced.computeIfAbsent(route, r -> new ArrayDeque<>()).addAll(List.of(statuses));
    }

    public synchronized List<Exchange> received(String route) {
        List<Exchange> list = new ArrayList<>();
        for (Exchange e : received) if (e.route.equals(route)) list.add(e);
        return list;
    }

    public boolean isRegistered(String username) {
        return users.containsValue(username);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange http) throws IOException {
        try {
            String route = http.getRequestURI().getPath().substring("/v6/".length());
            byte[] raw = http.getRequestBody().readAllBytes();
            Headers headers = http.getRequestHeaders();
            if ("gzip".equals(headers.getFirst("Content-Encoding")) && raw.length > 0) {
                raw = gunzip(raw);
            }
            boolean upload = route.startsWith("upload/");
            String body = upload || raw.length == 0 ? new String(raw, StandardCharsets.UTF_8) : open(raw);
            synchronized (this) {
                received.add(new Exchange(route, headers, body));
                Deque<Integer> next = forced.get(route);
                Integer status = next == null ? null : next.poll();
                if (status != null && status == 0) {
                    http.sendResponseHeaders(200, 1);
                    http.close();
                    return;
                }
                if (status != null && status != 200) {
                    answer(http, status, "{\"message\":\"Forced status " + status + "\"}");
                    return;
                }
                if (status != null) {
                    sealed(http, Map.of("status", "REFUSED", "message", "Refused"));
                    return;
                }
            }
            if (upload) {
                answer(http, 200, "{}");
            } else if (route.equals("token_generator")) {
                register(http, GSON.fromJson(body, JsonObject.class));
            } else if (!authenticated(headers)) {
                answer(http, 401, "{\"message\":\"Not authenticated\"}");
            } else if (route.equals("crash")) {
                String key = GSON.fromJson(body, JsonObject.class).get("key").getAsString();
                sealed(http, Map.of("url", baseUrl() + "upload/" + key));
            } else {
                if (route.equals("deleteuser")) {
                    String username = users.get(bearer(headers));
                    users.values().removeIf(username::equals);
                }
                sealed(http, Map.of("status", "OK", "message", "Saved"));
            }
        } catch (Exception e) {
            answer(http, 500, "{\"message\":\"" + e + "\"}");
        }
    }

    private void register(HttpExchange http, JsonObject request) throws Exception {
        if (!apiKeys.contains(request.get("key").getAsString())) {
            answer(http, 401, "{\"message\":\"Unknown api key\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        String username = "user-" + sha256(request.get("customer_id").getAsString()).substring(0, 8);
        users.put(token, username);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "OK");
        answer.put("message", "Registered");
        answer.put("access_token", token);
        answer.put("username", username);
        answer.put("user_hash", sha256(request.get("android_id").getAsString() + request.get("salt").getAsString()));
        answer.putAll(registrationFields);
        sealed(http, answer);
    }

    private boolean authenticated(Headers headers) throws Exception {
        String token = bearer(headers);
        return token != null && users.containsKey(token) && sha256(token).equals(headers.getFirst("hash"));
    }

    private static String bearer(Headers headers) {
        String value = headers.getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
    }

    private String open(byte[] envelope) throws Exception {
        JsonObject payload = GSON.fromJson(new String(envelope, StandardCharsets.UTF_8), JsonObject.class);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, "pelravex.encrypt.key", payload.get("iv").getAsString());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(payload.get("ciphertext").getAsString())), StandardCharsets.UTF_8);
    }

    /** An answer envelope of this JSON with the given number of padding dashes. */
    public String seal(String json, int paddingLength) throws Exception {
        byte[] ivText = new byte[12];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < ivText.length; i++) ivText[i] = (byte) ('0' + random.nextInt(75));
        String iv = Base64.getEncoder().encodeToString(ivText);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, "pelravex.decrypt.key", iv);
        byte[] plain = (json + "-".repeat(paddingLength)).getBytes(StandardCharsets.UTF_8);
        Map<String, String> envelope = new LinkedHashMap<>();
        envelope.put("padding_length", String.valueOf(paddingLength));
        envelope.put("ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(plain)));
        envelope.put("iv", iv);
        return GSON.toJson(envelope);
    }

    private static Cipher cipher(int mode, String keySetting, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] key = System.getProperty(keySetting, "").getBytes(StandardCharsets.UTF_8);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(iv)));
        return cipher;
    }

    private void sealed(HttpExchange http, Map<String, ?> answer) throws Exception {
        answer(http, 200, seal(GSON.toJson(answer), padding));
    }

    private static void answer(HttpExchange http, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    public static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
