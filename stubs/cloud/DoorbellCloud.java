/*
 * Serves one doorbell's data from memory to the app over local HTTP servers and a WebSocket, so
 * tests can drive the app and read back what it did. The constructor loads the JSON data file,
 * dates history and messages relative to today, and clones the factory settings as the working
 * settings. It then starts the REST, record and file, and audio servers and the socket. Handlers
 * run on cached thread pools and lock on the instance, and the readers return copies of the
 * top-level maps and lists. REST calls need a "bearer " authorization header, except paths under
 * /AppUser/ and the login path, and a deviceSerialId other than the loaded serial gets a 404
 * answer.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's cloud and the doorbell behind it (neither can be had here). It holds one
 * doorbell's data in memory, loaded from a JSON file (stubs/cloud/doorbell.json unless the system
 * property doorbell.data names another), and listens on 127.0.0.1 only:
 * 8093 the app's REST API (/doorbell/app/...), 8092 the record web API and the files it hands out,
 * 8086 the intercom audio upload, 8100 the WebSocket (DoorbellSocket). A run presses the bell and
 * changes the device's state through pressBell() and setDeviceState().
 */
public class DoorbellCloud {
    public static final String HOST = "127.0.0.1";
    private static DoorbellCloud instance;

    private final Path folder;
    private final JSONObject device;
    private final JSONObject factorySettings;
    private final JSONObject deviceInfo;
    private final JSONObject network;
    final JSONObject settings;
    private final List<JSONObject> history = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    final Set<String> secrets = new HashSet<>();
    private final Map<String, Long> recordings = new HashMap<>();
    private final List<JSONObject> bills = new ArrayList<>();
    private final List<byte[]> audio = new ArrayList<>();
    private final Random random = new Random();
    private boolean deleted;
    private final DoorbellSocket socket;

    /**
     * Starts the stand-in once per process; later calls return the running one.
     */
    public static synchronized DoorbellCloud start() throws IOException {
        if (instance == null) {
            instance = new DoorbellCloud(Paths.get(System.getProperty("doorbell.data", "stubs/cloud/doorbell.json")));
        }
        return instance;
    }

    private DoorbellCloud(Path dataFile) throws IOException {
        folder = dataFile.toAbsolutePath().getParent();
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        device = data.getJSONObject("device");
        factorySettings = data.getJSONObject("settings");
        settings = (JSONObject) factorySettings.clone();
        deviceInfo = data.getJSONObject("deviceInfo");
        network = data.getJSONObject("network");
        for (Object item : data.getJSONArray("history")) {
            JSONObject record = (JSONObject) item;
            history.add(dated(record).fluentPut("deviceSerialId", serial())
                    .fluentPut("filePath", fileUrl(record.getString("file")))
                    .fluentPut("imgUrl", fileUrl(record.getString("img"))));
        }
        for (Object item : data.getJSONArray("messages")) {
            JSONObject message = dated((JSONObject) item).fluentPut("deviceSerialId", serial());
            messages.add(message.fluentPut("sendTime", message.get("createTime")).fluentPut("updateTime", message.get("createTime")));
        }
        listen(8093, this::rest);
        listen(8092, this::web);
        listen(8086, this::audio);
        socket = new DoorbellSocket(this, new InetSocketAddress(HOST, 8100));
        socket.start();
    }

    private static JSONObject dated(JSONObject item) {
        String date = LocalDate.now().minusDays(item.getIntValue("daysAgo")).toString();
        return new JSONObject(new HashMap<>(item)).fluentPut("createTime", date + " " + item.getString("time"));
    }

    private void listen(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    public String serial() {
        return device.getString("deviceSerialId");
    }

    String fileUrl(String name) {
        return "http://" + HOST + ":8092/files/" + name;
    }

    String liveUrl() {
        return fileUrl(device.getString("liveFile"));
    }

    // ---- what a run does to the device and reads back ----

    /**
     * Someone presses the doorbell: the app gets a type 5 message with the live url.
     */
    public void pressBell() {
        socket.pressBell();
    }

    /**
     * The device goes on or off line (1 or 0) with this battery level; the app gets a type 8 message.
     */
    public synchronized void setDeviceState(int state, int battery) {
        device.put("state", state);
        device.put("electric", battery);
        socket.deviceState(state, battery);
    }

    /**
     * The code sent to this phone by sendMessage, or null.
     */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized JSONObject settings() {
        return (JSONObject) settings.clone();
    }

    public synchronized JSONObject device() {
        return (JSONObject) device.clone();
    }

    public synchronized List<JSONObject> bills() {
        return new ArrayList<>(bills);
    }

    public synchronized List<byte[]> audio() {
        return new ArrayList<>(audio);
    }

    public synchronized boolean deleted() {
        return deleted;
    }

    public synchronized List<Integer> historyIds() {
        List<Integer> ids = new ArrayList<>();
        history.forEach(record -> ids.add(record.getInteger("id")));
        return ids;
    }

    public List<JSONObject> socketMessages() {
        return socket.received();
    }

    // ---- 8093: the app's REST API ----

    private synchronized void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/doorbell/app", "").replaceFirst("/$", "");
        Map<String, String> query = query(exchange);
        JSONObject body = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("authorization");
        if (!path.startsWith("/AppUser/") && !path.equals("/plugin/user/login")
                && (authorization == null || !authorization.startsWith("bearer "))) {
            json(exchange, fail(401, "not logged in"));
            return;
        }
        String serialId = query.containsKey("deviceSerialId") ? query.get("deviceSerialId")
                : body != null ? body.getString("deviceSerialId") : null;
        if (serialId != null && !"null".equals(serialId) && !serialId.equals(serial())) {
            json(exchange, fail(404, "no such device"));
            return;
        }
        JSONObject answer;
        switch (path) {
            case "/AppUser/sendMessage":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(body.getString("phone"), code);
                System.out.println("[sms] code for " + body.getString("phone") + ": " + code);
                answer = ok(null);
                break;
            case "/plugin/user/login":
                if (body.getString("captcha") == null || !body.getString("captcha").equals(codes.get(body.getString("phone")))) {
                    answer = fail(1, "wrong code");
                    break;
                }
                codes.remove(body.getString("phone"));
                answer = ok(new JSONObject().fluentPut("authorization", "bearer " + UUID.randomUUID())
                        .fluentPut("uniqueFlag", newSecret()));
                break;
            case "/plugin/user/secret":
                answer = ok(newSecret());
                break;
            case "/AppUserDevice/getStatus":
                answer = ok(new JSONObject().fluentPut("state", device.get("state"))
                        .fluentPut("electric", device.get("electric")).fluentPut("isDetect", settings.get("isDetect")));
                break;
            case "/AppDeviceVersion/current":
                answer = ok(new JSONObject().fluentPut("model", device.get("model"))
                        .fluentPut("currentVersion", device.get("currentVersion")).fluentPut("isUpgrading", device.get("isUpgrading")));
                break;
            case "/plugin/device/get":
                answer = ok(settings().fluentPut("appUserPhone", device.get("appUserPhone")));
                break;
            case "/system/audioApi":
                answer = ok(new JSONObject().fluentPut("realApi", "/audio/" + serial()));
                break;
            case "/plugin/history/page/query":
                answer = page(history, body.getString("date"), "type", body.getString("type"),
                        body.getIntValue("pageIndex"), body.getIntValue("pageSize"));
                break;
            case "/plugin/history/batch/delete":
                Set<String> ids = new HashSet<>();
                for (String id : query.getOrDefault("ids", "").split(",")) {
                    ids.add(id.trim());
                }
                history.removeIf(record -> ids.contains(record.getString("id")));
                answer = ok(null);
                break;
            case "/plugin/message/page":
                answer = page(messages, query.get("date"), "messageEventType", query.get("type"),
                        Integer.parseInt(query.get("pageIndex")), Integer.parseInt(query.get("pageSize")));
                break;
            case "/plugin/device/setting":
                if (body.containsKey("factoryFlag")) {
                    settings.putAll(factorySettings);
                } else {
                    for (String key : body.keySet()) {
                        if (settings.containsKey(key)) {
                            Object value = body.get(key);
                            settings.put(key, value instanceof String && ((String) value).matches("\\d+")
                                    && !"name".equals(key) ? Integer.valueOf((String) value) : value);
                        }
                    }
                }
                answer = ok(null);
                break;
            case "/AppUserDevice/getDeviceInfo":
                JSONArray fields = new JSONArray();
                deviceInfo.forEach((key, value) -> fields.add(new JSONObject().fluentPut("enName", key).fluentPut("value", value)));
                answer = ok(fields);
                break;
            case "/plugin/device/network/get":
                answer = ok(network);
                break;
            case "/AppDeviceVersion/check":
                boolean newer = !device.getString("latestVersion").equals(device.getString("currentVersion"));
                answer = ok(new JSONObject().fluentPut("hasLatestVersion", newer).fluentPut("latestVersion", device.get("latestVersion")));
                break;
            case "/AppDeviceVersion/upgrade":
                device.put("isUpgrading", 1);
                answer = ok(null);
                break;
            case "/plugin/device/delete":
                deleted = true;
                answer = ok(null);
                break;
            case "/guarantee/bill/add":
                bills.add(body);
                answer = ok(null);
                break;
            default:
                answer = fail(404, "no such api: " + path);
        }
        json(exchange, answer);
    }

    private String newSecret() {
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.add(secret);
        return secret;
    }

    /**
     * The records of that date (and type, when given), newest first, cut to the page asked for.
     */
    private static JSONObject page(List<JSONObject> items, String date, String typeKey, String type, int pageIndex, int pageSize) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.getString("createTime").startsWith(date + " ") && (type == null || type.isEmpty() || type.equals(item.getString(typeKey)))) {
                found.add(item);
            }
        }
        found.sort(Comparator.comparing((JSONObject item) -> item.getString("createTime")).reversed());
        int from = Math.min(found.size(), Math.max(0, pageIndex - 1) * pageSize);
        List<JSONObject> records = found.subList(from, Math.min(found.size(), from + pageSize));
        return ok(new JSONObject().fluentPut("records", records).fluentPut("total", found.size())
                .fluentPut("pageIndex", pageIndex).fluentPut("pageSize", pageSize));
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("code", 0).fluentPut("msg", "success").fluentPut("data", data);
    }

    private static JSONObject fail(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
    }

    // ---- 8092: record web API and files ----

    private void web(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        readAll(exchange.getRequestBody());
        if (path.equals("/webapi/record")) {
            synchronized (this) {
                if (!secrets.contains(query.get("userToken"))) {
                    send(exchange, 403, new byte[0]);
                } else if ("1".equals(query.get("flag"))) {
                    String id = "rec" + (recordings.size() + 1);
                    recordings.put(id, -System.currentTimeMillis());
                    send(exchange, 200, id.getBytes(StandardCharsets.UTF_8));
                } else if (recordings.containsKey(query.get("res"))) {
                    recordings.put(query.get("res"), System.currentTimeMillis() + recordings.get(query.get("res")));
                    send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } else if (path.startsWith("/webapi/query/")) {
            String[] parts = path.split("/");
            Long millis;
            synchronized (this) {
                millis = parts.length == 5 && secrets.contains(parts[3]) ? recordings.get(parts[4]) : null;
            }
            if (millis == null || millis < 0) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, stream(device.getString("liveFile"), (int) Math.max(1024, millis)));
            }
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            Path file = folder.resolve("files").resolve(name).normalize();
            if (file.startsWith(folder.resolve("files")) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else if (name.equals(device.getString("liveFile")) || historyHasFile(name)) {
                send(exchange, 200, stream(name, 2500));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private synchronized boolean historyHasFile(String name) {
        return history.stream().anyMatch(record -> record.getString("filePath").equals(fileUrl(name)));
    }

    /**
     * The stand-in's video: the file's name repeated to that many bytes (nothing here decodes it).
     */
    static byte[] stream(String name, int length) {
        byte[] pattern = (name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = pattern[i % pattern.length];
        }
        return bytes;
    }

    // ---- 8086: intercom audio ----

    private void audio(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/audio/" + serial())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] pcm = readAll(exchange.getRequestBody());
        synchronized (this) {
            audio.add(pcm);
        }
        json(exchange, ok(null));
    }

    // ---- helpers ----

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
