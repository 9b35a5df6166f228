// Stand-in for the rewards service, an ad/rewards server that is not rebuilt: it answers the calls
// the SDK makes, computed from each request, over HTTPS on 127.0.0.1 port 443 (stubs/hosts points
// api.sdk.example here; its certificate comes from the build, see pom.xml). A test or the example
// starts it, says which story actions earn which reward, reads what it was sent, and stops it.
package com.belbelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsServer {

    private final HttpsServer mServer;
    /** Story action to the reward it earns: {id, headline, provider}. */
    private final Map<String, String[]> mRewards = new ConcurrentHashMap<>();
    /** The resourceUri of every reward handed out in a story's answer. */
    private final Set<String> mHandedOut = ConcurrentHashMap.newKeySet();
    /** The bodies of the stories and claims it was sent, in order. */
    public final List<JSONObject> stories = new CopyOnWriteArrayList<>();
    public final List<JSONObject> claims = new CopyOnWriteArrayList<>();

    private RewardsServer() throws IOException, GeneralSecurityException {
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static RewardsServer start() throws IOException, GeneralSecurityException {
        return new RewardsServer();
    }

    /** TLS with the key in the JVM's trust store, so that the SDK trusts this server alone. */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** From now on a story with this action earns the reward /api/v1/rewards/id/. */
    public void reward(String action, String id, String headline, String provider) {
        mRewards.put(action, new String[] {id, headline, provider});
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.startsWith("/img/")) {
                image(exchange, path.substring("/img/".length()).replace(".png", ""));
            } else if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/api/v1/stories/") || path.equals("/api/v1/claims/"))) {
                answer(exchange, 404, "text/plain", "No such call: " + exchange.getRequestMethod() + " " + path);
            } else if (query == null || !query.startsWith("api_key=") || query.length() == "api_key=".length()) {
                answer(exchange, 400, "application/json", "{\"error\": \"api_key is missing\"}");
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/api/v1/stories/")) {
                    story(exchange, body);
                } else {
                    claim(exchange, body);
                }
            }
        } catch (JSONException e) {
            answer(exchange, 400, "application/json", JSONObject.quote("Bad request: " + e.getMessage()));
        }
    }

    private void story(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        stories.add(body);
        body.getString("user_hash");
        body.getJSONObject("object").getString("name");
        String[] reward = mRewards.get(body.getString("action"));
        String resourceUri = reward == null ? null : "/api/v1/rewards/" + reward[0] + "/";
        if (resourceUri != null) {
            mHandedOut.add(resourceUri);
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains("text/html")) {
            answer(exchange, 201, "text/html", reward == null ? "" : page(body.optString("headline"), reward));
            return;
        }
        Object enhancement = JSONObject.NULL;
        if (reward != null) {
            enhancement = new JSONObject()
                    .put("img", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/img/" + reward[0] + ".png")
                    .put("resourceUri", resourceUri)
                    .put("headline", reward[1])
                    .put("providerName", reward[2]);
        }
        answer(exchange, 201, "application/json", new JSONObject().put("enhancement", enhancement).toString());
    }

    private void claim(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        claims.add(body);
        String reward = body.getString("reward");
        String email = body.optString("email");
        body.getString("user_hash");
        if (!mHandedOut.contains(reward)) {
            answer(exchange, 400, "application/json", JSONObject.quote("Unknown reward: " + reward));
        } else if (email.isEmpty()) {
            answer(exchange, 400, "application/json", JSONObject.quote("Email is missing"));
        } else {
            answer(exchange, 201, "application/json", new JSONObject().put("reward", reward).put("email", email).toString());
        }
    }

    /** A small solid PNG in a colour drawn from the reward id, as bytes (see PROJECT.md for why). */
    private void image(HttpExchange exchange, String id) throws IOException {
        boolean known = mRewards.values().stream().anyMatch(reward -> reward[0].equals(id));
        if (!known) {
            answer(exchange, 404, "text/plain", "No image for reward " + id);
            return;
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(id.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "application/octet-stream", png.toByteArray());
    }

    /** The popup page: the story's headline, the reward, an email field and the inmodal:// links. */
    private static String page(String headline, String[] reward) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><script>"
                + "function getEmail(e){if(e!='null')document.getElementById('email').value=e;}"
                + "function redeem(){var e=document.getElementById('email').value;location.href=/^[^@\\s]+@[^@\\s]+$/.test(e)"
                + "?'inmodal://redeem?email='+encodeURIComponent(e)+'&reward=" + escape(reward[0]) + "':'inmodal://email-invalid';}"
                + "</script></head><body onload=\"location.href='inmodal://get-email'\">"
                + "<h1>" + escape(headline) + "</h1><p>" + escape(reward[1]) + " from " + escape(reward[2]) + "</p>"
                + "<input id=\"email\" type=\"email\"><a href=\"javascript:redeem()\">Redeem</a> "
                + "<a href=\"inmodal://dismiss\">Close</a></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
