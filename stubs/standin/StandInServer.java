// STAND-IN: not the real game-center or telemetry backend. A plain JDK HTTPS server on localhost
// that answers the routes GameCenterClient and TelemetryManager call, keeping its state in memory,
// so the SDK can run here. The legal bundle and the redeem codes come from the JSON files beside
// this class. Not packed in the library jar.
//
// Start (keystore made by the build, see the pom's standin.keystore):
//   mvn -q generate-test-resources exec:java -Dexec.mainClass=standin.StandInServer \
//       -Dexec.classpathScope=compile \
//       -Dexec.arguments=--port,8443,--app-id,demo-app,--app-secret,demo-secret,--event-key,demo-event-key
// (exec.arguments, comma-separated: -Dexec.args would also reach the build's exec:exec steps.)
// From tests: StandInServer.start(0, appId, appSecret, eventKey), then port() and stop().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    private static final char[] STOREPASS = "changeit".toCharArray();
    private static final long SESSION_SECONDS = 3600L;
    private static final long CLOCK_SKEW_SECONDS = 300L;

    private final String appId;
    private final String appSecret;
    private final String eventKey;
    private final JSONObject legalBundle;
    private final JSONObject redeemCodes;
    private HttpsServer server;

    private final Map<String, User> usersBySub = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> ordersByNo = new HashMap<>();
    private final Map<String, Order> ordersByToken = new HashMap<>();
    private final Map<String, Integer> redeemUses = new HashMap<>();
    private final Map<String, JSONObject> gameData = new HashMap<>(); // sub + '\n' + key
    private final List<JSONObject> events = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long seq;

    private static final class User {
        String userId;
        String displayName;
        boolean acceptedTerms;
    }

    private static final class Session {
        String sub;
        long exp;
    }

    private static final class Order {
        String orderNo, sub, productId, productKind, purchaseToken, googleOrderId;
        String status = "created";

        JSONObject toJson() throws Exception {
            return new JSONObject().put("order_no", orderNo).put("product_id", productId)
                    .put("product_kind", productKind).put("status", status)
                    .put("verified", "paid".equals(status))
                    .putOpt("purchase_token", purchaseToken).putOpt("order_id", googleOrderId);
        }
    }

    private StandInServer(String appId, String appSecret, String eventKey) throws Exception {
        this.appId = appId;
        this.appSecret = appSecret;
        this.eventKey = eventKey;
        this.legalBundle = dataFile("legal_bundle.json").getJSONObject("bundle");
        this.redeemCodes = dataFile("redeem_codes.json").getJSONObject("codes");
    }

    /** Starts on localhost; port 0 picks a free port (see {@link #port()}). */
    public static StandInServer start(int port, String appId, String appSecret, String eventKey)
            throws Exception {
        StandInServer s = new StandInServer(appId, appSecret, eventKey);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("standin.keystore");
        if (path == null) throw new IllegalStateException("system property standin.keystore is not set");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, STOREPASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code --port N --app-id X --app-secret Y --event-key Z}; runs until the JVM ends. */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        for (String k : new String[] {"--port", "--app-id", "--app-secret", "--event-key"}) {
            if (!opts.containsKey(k)) {
                System.err.println("usage: --port N --app-id X --app-secret Y --event-key Z");
                System.exit(2);
            }
        }
        StandInServer s = start(Integer.parseInt(opts.get("--port")), opts.get("--app-id"),
                opts.get("--app-secret"), opts.get("--event-key"));
        System.out.println("stand-in backend on https://localhost:" + s.port());
    }

    private static JSONObject dataFile(String name) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) throw new FileNotFoundException("standin/" + name + " not on the classpath");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ─── dispatch ───

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (route.equals("POST /api/v1/event/report")) {
                report(ex, ex.getRequestHeaders().getFirst("X-Event-Key"), text);
                return;
            }
            if (route.equals("GET /api/v1/legal/bundle")) {
                if (!appId.equals(q.get("app_id"))) reply(ex, 200, 404, "unknown app", null);
                else reply(ex, 200, 0, "ok", new JSONObject(legalBundle.toString()));
                return;
            }
            if (!signatureValid(ex)) {
                reply(ex, 401, 401, "bad signature", null);
                return;
            }
            JSONObject b = route.startsWith("POST ") ? new JSONObject(text) : new JSONObject();
            if (route.equals("POST /api/v1/auth/google")) {
                login(ex, b);
                return;
            }
            String sub = sessionSub(ex.getRequestHeaders().getFirst("Authorization"));
            if (sub == null) {
                reply(ex, 401, 401, "no valid session", null);
                return;
            }
            switch (route) {
                case "POST /api/v1/recharge/create": create(ex, sub, b); break;
                case "POST /api/v1/recharge/submit": submit(ex, sub, b); break;
                case "POST /api/v1/recharge/verify": grant(ex, sub, null, b); break;
                case "POST /api/v1/recharge/recover": recover(ex, sub, b); break;
                case "GET /api/v1/recharge/query": query(ex, sub, q.get("order_no")); break;
                case "POST /api/v1/redeem": redeem(ex, b.optString("code", "").trim()); break;
                case "POST /api/v1/gamedata/save": save(ex, sub, b); break;
                case "GET /api/v1/gamedata/load": load(ex, sub, q.getOrDefault("key", "")); break;
                default: reply(ex, 404, 404, "no such route", null);
            }
        } catch (org.json.JSONException e) {
            reply(ex, 400, 400, "bad request body", null);
        } catch (Exception e) {
            reply(ex, 500, 500, String.valueOf(e), null);
        }
    }

    private boolean signatureValid(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-App-Id");
        String ts = ex.getRequestHeaders().getFirst("X-Timestamp");
        String sign = ex.getRequestHeaders().getFirst("X-Sign");
        if (!appId.equals(id) || ts == null || sign == null) return false;
        long t;
        try {
            t = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            return false;
        }
        // Same digest as RequestSigner: md5Hex(appId + timestamp + appSecret).
        return Math.abs(now() - t) <= CLOCK_SKEW_SECONDS && md5Hex(appId + t + appSecret).equals(sign);
    }

    private String sessionSub(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Session s = sessions.get(authorization.substring(7));
        return s != null && now() < s.exp ? s.sub : null;
    }

    // ─── auth ───

    private void login(HttpExchange ex, JSONObject b) throws Exception {
        JSONObject claims = jwtPayload(b.optString("id_token", ""));
        String sub = claims == null ? "" : claims.optString("sub", "");
        if (sub.isEmpty()) {
            reply(ex, 401, 401, "invalid id token", null);
            return;
        }
        User user = usersBySub.get(sub);
        boolean accepted = b.optBoolean("accepted_terms", false) || (user != null && user.acceptedTerms);
        if (!accepted) {
            reply(ex, 200, 403, "TERMS_NOT_ACCEPTED", new JSONObject().put("terms_rejected", true));
            return;
        }
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.userId = "u" + (++seq);
            usersBySub.put(sub, user);
        }
        user.acceptedTerms = true;
        String name = b.optString("display_name", "");
        if (!name.isEmpty()) user.displayName = name;
        if (user.displayName == null) user.displayName = claims.optString("name", claims.optString("email", ""));
        Session session = new Session();
        session.sub = sub;
        session.exp = now() + SESSION_SECONDS;
        String token = b64(new JSONObject().put("alg", "none").put("typ", "JWT").toString()) + "."
                + b64(new JSONObject().put("sub", user.userId).put("iat", now()).put("exp", session.exp).toString())
                + "." + Long.toHexString(random.nextLong());
        sessions.put(token, session);
        reply(ex, 200, 0, "ok", new JSONObject().put("token", token).put("expires_at", session.exp)
                .put("expires_in", SESSION_SECONDS).put("user_id", user.userId)
                .put("display_name", user.displayName).put("is_new_user", isNew));
    }

    // ─── orders: one order per purchase token, granted once ───

    private void create(HttpExchange ex, String sub, JSONObject b) throws Exception {
        if (b.optString("product_id", "").isEmpty()) {
            reply(ex, 200, 400, "product_id missing", null);
            return;
        }
        Order o = new Order();
        o.orderNo = "SO" + (++seq);
        o.sub = sub;
        o.productId = b.optString("product_id");
        o.productKind = b.optString("product_kind", "");
        ordersByNo.put(o.orderNo, o);
        reply(ex, 200, 0, "ok", o.toJson());
    }

    private void submit(HttpExchange ex, String sub, JSONObject b) throws Exception {
        Order o = ordersByNo.get(b.optString("order_no", ""));
        if (o == null || !o.sub.equals(sub)) {
            reply(ex, 200, 404, "order not found", null);
        } else if (!o.productId.equals(b.optString("product_id", ""))) {
            reply(ex, 200, 400, "product does not match the order", null);
        } else {
            grant(ex, sub, o, b);
        }
    }

    /** Binds the purchase token to the order (a new one when none is given) and marks it paid. */
    private void grant(HttpExchange ex, String sub, Order order, JSONObject b) throws Exception {
        String token = b.optString("purchase_token", "");
        if (token.isEmpty()) {
            reply(ex, 200, 400, "purchase_token missing", null);
            return;
        }
        Order bound = ordersByToken.get(token);
        if (bound != null) {
            // Already granted: the same order again, never a second grant.
            if (!bound.sub.equals(sub) || (order != null && order != bound)) {
                reply(ex, 200, 409, "purchase already used", null);
            } else {
                reply(ex, 200, 0, "ok", bound.toJson());
            }
            return;
        }
        if (order == null && b.optString("product_id", "").isEmpty()) {
            reply(ex, 200, 400, "product_id missing", null);
            return;
        }
        if (order == null) {
            order = new Order();
            order.orderNo = "SO" + (++seq);
            order.sub = sub;
            order.productId = b.optString("product_id");
            order.productKind = "";
            ordersByNo.put(order.orderNo, order);
        }
        order.purchaseToken = token;
        order.googleOrderId = b.optString("order_id", "").isEmpty() ? null : b.optString("order_id");
        order.status = "paid";
        ordersByToken.put(token, order);
        reply(ex, 200, 0, "ok", order.toJson());
    }

    private void recover(HttpExchange ex, String sub, JSONObject b) throws Exception {
        if (b.has("purchase_token")) {
            grant(ex, sub, null, b);
            return;
        }
        String googleOrderId = b.optString("order_id", "");
        for (Order o : ordersByNo.values()) {
            if (o.sub.equals(sub) && !googleOrderId.isEmpty() && googleOrderId.equals(o.googleOrderId)) {
                reply(ex, 200, 0, "ok", o.toJson());
                return;
            }
        }
        reply(ex, 200, 404, "order not found", null);
    }

    private void query(HttpExchange ex, String sub, String orderNo) throws Exception {
        Order o = ordersByNo.get(orderNo == null ? "" : orderNo);
        if (o == null || !o.sub.equals(sub)) reply(ex, 200, 404, "order not found", null);
        else reply(ex, 200, 0, "ok", o.toJson());
    }

    // ─── redeem codes (redeem_codes.json: code -> {reward, max_uses}) ───

    private void redeem(HttpExchange ex, String code) throws Exception {
        JSONObject entry = redeemCodes.optJSONObject(code);
        int used = redeemUses.getOrDefault(code, 0);
        if (entry == null) {
            reply(ex, 200, 404, "unknown code", null);
        } else if (used >= entry.optInt("max_uses", 0)) {
            reply(ex, 200, 410, "code used up", null);
        } else {
            redeemUses.put(code, used + 1);
            reply(ex, 200, 0, "ok", new JSONObject().put("redeem_id", "R" + (++seq))
                    .put("reward", entry.optJSONObject("reward")));
        }
    }

    // ─── game data per user and key ───

    private void save(HttpExchange ex, String sub, JSONObject b) throws Exception {
        String key = b.optString("key", "");
        if (key.isEmpty()) {
            reply(ex, 200, 400, "key missing", null);
            return;
        }
        JSONObject entry = new JSONObject().put("key", key).put("value", b.optString("value", ""))
                .put("updated_at", Instant.now().toString());
        gameData.put(sub + '\n' + key, entry);
        reply(ex, 200, 0, "ok", new JSONObject().put("key", key).put("updated_at", entry.get("updated_at")));
    }

    private void load(HttpExchange ex, String sub, String key) throws Exception {
        JSONObject entry = gameData.get(sub + '\n' + key);
        if (entry == null) reply(ex, 404, 404, "no data for key", null);
        else reply(ex, 200, 0, "ok", new JSONObject(entry.toString()));
    }

    // ─── telemetry ───

    private void report(HttpExchange ex, String key, String text) throws Exception {
        if (!eventKey.equals(key)) {
            reply(ex, 401, 401, "bad event key", null);
            return;
        }
        JSONArray batch;
        try {
            batch = new JSONObject(text).getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                if (batch.getJSONObject(i).optString("name", "").isEmpty()) throw new org.json.JSONException("name");
            }
        } catch (org.json.JSONException e) {
            reply(ex, 400, 400, "unreadable batch", null);
            return;
        }
        for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
        reply(ex, 200, 0, "ok", new JSONObject().put("accepted", batch.length()));
    }

    // ─── helpers ───

    private static void reply(HttpExchange ex, int http, int code, String message, JSONObject data)
            throws IOException {
        byte[] out;
        try {
            out = new JSONObject().put("code", code).put("message", message)
                    .putOpt("data", data).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Payload of an unsigned JWT {@code header.payload.}; null when unreadable. */
    private static JSONObject jwtPayload(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
