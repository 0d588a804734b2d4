// Stand-in for the network-diagnostics SDK's servers (cloud control, command and DNS-probe server,
// report server, QoS broker and its token service, IP info, file tokens and file storage), plus the
// probe ports the SDK calls on the address it is given: UDP echo on 127.0.0.1:40000 and the test
// download on http://127.0.0.1:42000/testdownload. Loopback only; every answer is made from the
// request. Tests install it with TgpaEndpoints.get() and may queue tasks.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TgpaEndpoints {
    private static TgpaEndpoints instance;

    /** Tasks probe_server hands out once, per scene of the request. */
    public final Map<String, JSONArray> tasksByScene = new ConcurrentHashMap<>();
    /** Scenes for which probe_server is down (HTTP 503). */
    public final Set<String> busyScenes = Collections.synchronizedSet(new HashSet<String>());
    /** Every request body (or query) by path, oldest first. */
    public final Map<String, List<String>> requests = new ConcurrentHashMap<>();
    /** Files stored by PUT, by name. */
    public final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();
    /** Test downloads still being sent. */
    public final AtomicInteger openDownloads = new AtomicInteger();
    /** While set, stopQos waits (up to 20 s) for it to count down before it answers. */
    public volatile CountDownLatch stopQosHold;

    private final Map<String, String> fileTokens = new ConcurrentHashMap<>();
    private final Set<String> activeQos = Collections.synchronizedSet(new HashSet<String>());
    private final String secret = UUID.randomUUID().toString();
    private final LocalServer server = LocalServer.get().trustThisMachine();

    public static synchronized TgpaEndpoints get() {
        if (instance == null) {
            instance = new TgpaEndpoints();
        }
        return instance;
    }

    public List<String> requests(String path) {
        return requests.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<String>()));
    }

    private TgpaEndpoints() {
        server.handle("/cloudctrl/cloud_ctrl", wrap(ex -> cloudControl(ex)));
        server.handle("/enq/probe_server", wrap(ex -> probeServer(ex)));
        server.handle("/enq/probe_redis", wrap(ex -> probeRedis(ex)));
        server.handle("/enq/getip", wrap(ex -> reply(ex, 200, ex.getRemoteAddress().getAddress().getHostAddress())));
        server.handle("/task/report_data", wrap(ex -> reportData(ex)));
        server.handle("/enq/custompipe", wrap(ex -> customPipe(ex)));
        server.handle("/enq/getfiletoken", wrap(ex -> fileToken(ex, false)));
        server.handle("/task/getfiletoken", wrap(ex -> fileToken(ex, true)));
        server.handle("/cos/", wrap(ex -> storeFile(ex)));
        server.handle("/qos/token", wrap(ex -> reply(ex, 200, new JSONObject().put("result", sign("token" + ex.getRemoteAddress().getAddress())).toString())));
        server.handle("/enq/startQos", wrap(ex -> startQos(ex)));
        server.handle("/enq/queryQos", wrap(ex -> queryQos(ex)));
        server.handle("/enq/stopQos", wrap(ex -> stopQos(ex)));
        server.handle("/enq/ipinfo", wrap(ex -> ipInfo(ex)));
        startUdpEcho();
        startDownload();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** A request the handler cannot read gets 400. */
    private static com.sun.net.httpserver.HttpHandler wrap(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                reply(ex, 400, String.valueOf(e));
            }
        };
    }

    /** https host of the stand-in, for BaseConfig's host. */
    public String host() {
        return server.host();
    }

    private String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        String path = ex.getHttpContext().getPath();
        requests(path).add(text.isEmpty() && ex.getRequestURI().getRawQuery() != null ? ex.getRequestURI().getRawQuery() : text);
        return text;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret + text).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 24);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void cloudControl(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"task".equals(form.get("sdk_type")) || form.get("pkg_name") == null || form.get("pkg_name").isEmpty()) {
            reply(ex, 200, "{\"code\":-1,\"errmsg\":\"sdk_type and pkg_name are required\"}");
            return;
        }
        JSONObject answer = new JSONObject().put("code", 0).put("pkg_name", form.get("pkg_name"))
                .put("taskAvailable", true).put("qosAvailable", true).put("localMonitorAvailable", true)
                .put("signalpipeAvailable", true).put("stationAvailable", true)
                .put("releaseTaskFunc", new JSONArray(List.of("ping", "boce", "httpboce", "tracert", "syslog", "log", "signal")))
                .put("qos", new JSONObject().put("qosType", "ctcc4G").put("detect", true).put("detectFreq", 10)
                        .put("detectDuration", 30).put("detectTimeout", 200).put("securityTokenUrl", "https://" + host() + "/qos/token"));
        reply(ex, 200, answer.toString());
    }

    private void probeServer(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(body(ex));
        String scene = req.optString("scene");
        if (busyScenes.contains(scene)) {
            reply(ex, 503, "");
            return;
        }
        JSONArray tasks = tasksByScene.remove(scene);
        reply(ex, 200, new JSONObject().put("code", 0).put("ip", ex.getRemoteAddress().getAddress().getHostAddress())
                .put("task", tasks == null ? new JSONArray() : tasks).toString());
    }

    /** Answers the resolver this machine used for the name, when the name resolves at all. */
    private void probeRedis(HttpExchange ex) throws Exception {
        body(ex);
        String query = ex.getRequestURI().getQuery();
        String domain = new String(Base64.getDecoder().decode(query.substring(query.indexOf("domain=") + 7)), StandardCharsets.UTF_8);
        try {
            InetAddress.getByName(domain);
        } catch (IOException e) {
            reply(ex, 404, "");
            return;
        }
        String resolver = "127.0.0.1";
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            if (line.startsWith("nameserver ")) {
                resolver = line.substring(11).trim();
                break;
            }
        }
        reply(ex, 200, resolver);
    }

    private void reportData(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(body(ex));
        boolean ok;
        try {
            ok = req.getString("event_name").length() > 0
                    && Base64.getDecoder().decode(req.getString("encrypted_key")).length == 128
                    && Base64.getDecoder().decode(req.getString("event_data")).length % 16 == 0;
        } catch (RuntimeException e) {
            ok = false;
        }
        reply(ex, 200, new JSONObject().put("code", ok ? 0 : -1).toString());
    }

    private void customPipe(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(body(ex));
        JSONObject param = req.getJSONObject("param");
        reply(ex, 200, new JSONObject().put("code", 0).put("cmdId", param.getString("cmdId"))
                .put("openid", req.optString("openid")).put("param", param).toString());
    }

    /** The /task variant gives a full upload URL, the /enq one the bare host and path. */
    private void fileToken(HttpExchange ex, boolean fullUrl) throws Exception {
        JSONObject param = new JSONObject(body(ex)).getJSONObject("param");
        String name = param.optString("filename");
        if (name.isEmpty() || param.optString("md5").isEmpty()) {
            reply(ex, 200, "{\"code\":1,\"errmsg\":\"filename and md5 are required\",\"data\":{}}");
            return;
        }
        String stored = new java.io.File(name).getName();
        String token = sign(stored + param.getString("md5"));
        fileTokens.put(stored, token);
        String cosHost = host() + "/cos/" + stored;
        reply(ex, 200, new JSONObject().put("code", 0).put("errmsg", "ok")
                .put("data", new JSONObject().put("authCodes", token).put("cosHost", fullUrl ? "https://" + cosHost : cosHost)).toString());
    }

    private void storeFile(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/cos/".length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String token = fileTokens.get(name);
        if (!"PUT".equals(ex.getRequestMethod()) || token == null || !token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 403, "");
            return;
        }
        storedFiles.put(name, out.toByteArray());
        reply(ex, 200, "");
    }

    private void startQos(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(body(ex));
        JSONArray ips = req.getJSONArray("ips");
        for (int i = 0; i < ips.length(); i++) {
            if (!ips.getString(i).matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                reply(ex, 200, "{\"code\":1003,\"errmsg\":\"only IPv4 addresses are served\"}");
                return;
            }
        }
        if (ips.length() == 0 || ("ctcc4G".equals(req.optString("qosType"))
                && !sign("token" + ex.getRemoteAddress().getAddress()).equals(req.optString("securityToken")))) {
            reply(ex, 200, "{\"code\":1002,\"errmsg\":\"no ips or bad security token\"}");
            return;
        }
        JSONObject instances = new JSONObject();
        for (int i = 0; i < ips.length(); i++) {
            String id = sign(ips.getString(i) + System.nanoTime());
            activeQos.add(id);
            instances.put(ips.getString(i), id);
        }
        JSONArray exter = req.optJSONArray("exterData");
        int duration = exter != null && exter.length() > 0 && exter.optString(0).matches("\\d+") ? Integer.parseInt(exter.getString(0)) : 600;
        reply(ex, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("uuid", UUID.randomUUID().toString())
                .put("tag", req.optString("qosType")).put("qosDuration", duration).put("monitorDuration", duration)
                .put("monitorFreq", 1000).put("isOpenPingMonitor", false).put("referIp", ips)
                .put("qosIpInstanceIdMap", instances)).toString());
    }

    private void queryQos(HttpExchange ex) throws Exception {
        JSONArray ids = new JSONObject(body(ex)).getJSONArray("instanceId");
        JSONObject data = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            data.put(ids.getString(i), activeQos.contains(ids.getString(i)) ? "success" : "closed");
        }
        reply(ex, 200, new JSONObject().put("code", 0).put("data", data).toString());
    }

    private void stopQos(HttpExchange ex) throws Exception {
        JSONArray ids = new JSONObject(body(ex)).getJSONArray("instanceId");
        CountDownLatch hold = stopQosHold;
        if (hold != null) {
            hold.await(20, TimeUnit.SECONDS);
        }
        boolean all = true;
        for (int i = 0; i < ids.length(); i++) {
            all &= activeQos.remove(ids.getString(i));
        }
        reply(ex, 200, new JSONObject().put("code", all ? 0 : 2).toString());
    }

    /** Knows the reserved ranges only: loopback, private, link-local. */
    private void ipInfo(HttpExchange ex) throws Exception {
        String ip = new JSONObject(body(ex)).getJSONObject("param").optString("ip");
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException e) {
            reply(ex, 200, "{\"code\":1,\"errmsg\":\"not an address\"}");
            return;
        }
        String operator = address.isLoopbackAddress() ? "loopback" : address.isSiteLocalAddress() ? "private network"
                : address.isLinkLocalAddress() ? "link-local" : null;
        if (operator == null) {
            reply(ex, 200, "{\"code\":2,\"errmsg\":\"no record for this address\"}");
            return;
        }
        reply(ex, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("ip", address.getHostAddress())
                .put("operator", operator).put("country", "local").put("province", "").put("city", "")).toString());
    }

    private void startUdpEcho() {
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000))) {
                byte[] buffer = new byte[2048];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                System.err.println("tgpa udp echo: " + e);
            }
        }, "tgpa-udp-echo");
        thread.setDaemon(true);
        thread.start();
    }

    /** Streams 64 KiB blocks until the client hangs up or 30 s have passed. */
    private void startDownload() {
        try {
            HttpServer download = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 42000), 0);
            download.createContext("/testdownload", ex -> {
                body(ex);
                ex.sendResponseHeaders(200, 0);
                byte[] block = new byte[65536];
                long end = System.currentTimeMillis() + 30000;
                openDownloads.incrementAndGet();
                try (OutputStream out = ex.getResponseBody()) {
                    while (System.currentTimeMillis() < end) {
                        out.write(block);
                    }
                } catch (IOException e) {
                    // the client hung up
                } finally {
                    openDownloads.decrementAndGet();
                }
            });
            download.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            download.start();
        } catch (IOException e) {
            System.err.println("tgpa test download: " + e);
        }
    }
}
