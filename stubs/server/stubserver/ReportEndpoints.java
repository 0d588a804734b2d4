// Stand-in for the MGPA report endpoint (POST {"event_name","encrypted_key","encrypted_data"}), which
// these machines lack. It checks each post as the server would see it (a JSON body with an event
// name, an RSA-1024 wrapped key, AES-CBC data) and answers {"ret":0}, or a non-zero "ret" with a
// message for a malformed post or while the event is refused (refuse()). Every post is kept.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportEndpoints implements HttpHandler {

    public static final String PATH = "/stat/log_report";

    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, Integer> refused = new HashMap<>();

    /** Installs a new endpoint on the local server and returns it. */
    public static ReportEndpoints install() {
        ReportEndpoints endpoints = new ReportEndpoints();
        LocalServer.get().trustThisMachine().handle(PATH, endpoints);
        return endpoints;
    }

    /** Answers the next times posts of eventName with "ret" 2 (busy). */
    public synchronized ReportEndpoints refuse(String eventName, int times) {
        refused.put(eventName, times);
        return this;
    }

    /** The posts of eventName so far, oldest first. */
    public synchronized List<JSONObject> posts(String eventName) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject post : posts) {
            if (eventName.equals(post.optString("event_name"))) {
                out.add(post);
            }
        }
        return out;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            answer = "{\"ret\":1,\"msg\":\"bad request: " + e.getClass().getSimpleName() + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())
                || !String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
            return "{\"ret\":1,\"msg\":\"POST application/json only\"}";
        }
        JSONObject post = new JSONObject(read(exchange.getRequestBody()));
        posts.add(post);
        String event = post.getString("event_name");
        byte[] key = Base64.getDecoder().decode(post.getString("encrypted_key"));
        byte[] data = Base64.getDecoder().decode(post.getString("encrypted_data"));
        if (event.isEmpty() || key.length != 128 || data.length == 0 || data.length % 16 != 0) {
            return "{\"ret\":3,\"msg\":\"malformed post\"}";
        }
        Integer left = refused.get(event);
        if (left != null && left > 0) {
            refused.put(event, left - 1);
            return "{\"ret\":2,\"msg\":\"busy\"}";
        }
        return "{\"ret\":0}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
