/*
 * Stand-in for the app's own server, which can't be had. It binds 127.0.0.1 on the port of the
 * app's server address (res/values/strings.xml), answers the endpoints the app calls from data it
 * keeps in memory, seeded from stubs/server/data.json, and computes every answer from the request
 * and that data. Endpoints live in the *Api classes beside this one.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static StandInServer running;

    /** The server's data: the seed file's objects, changed by the requests. */
    public final JSONObject data;
    /** Uploaded files, by the /media/… path they are served under. */
    public final Map<String, Raw> media = new HashMap<>();
    private final TreeMap<String, Handler> routes = new TreeMap<>();
    private HttpServer http;

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One request: method, path, the path's name-value segments, form fields and headers. */
    public static class Req {
        public String method;
        public String path;
        public final Map<String, String> segments = new HashMap<>();
        public final List<String> rest = new ArrayList<>();
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        /** The file parts of a multipart form, by part name. */
        public final Map<String, Raw> files = new HashMap<>();
        public JSONObject user;

        public String seg(String name, String fallback) {
            return segments.containsKey(name) ? segments.get(name) : fallback;
        }

        public int page() {
            String p = segments.containsKey("izpage") ? segments.get("izpage") : segments.get("pspage");
            return p == null ? 1 : Integer.parseInt(p);
        }

        public String field(String name, String fallback) {
            return form.containsKey(name) ? form.get(name) : fallback;
        }
    }

    /** An answer that is not JSON: a page or an image. */
    public static class Raw {
        final String type;
        final byte[] body;

        public Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    public StandInServer(JSONObject data) {
        this.data = data;
        UserApi.register(this);
        AdApi.register(this);
        PriceApi.register(this);
        PageApi.register(this);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + BASE);
    }

    /** Starts the server once per JVM; tests and the start command share it. */
    public static synchronized StandInServer start() throws IOException, JSONException {
        if (running == null) {
            String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
            running = new StandInServer(new JSONObject(seed));
            running.listen();
        }
        return running;
    }

    public static StandInServer get() {
        return running;
    }

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        try {
            Req req = parse(exchange);
            Handler handler = null;
            String key = req.path;
            // The longest known path that the request's path starts with; the rest are segments.
            while (handler == null && !key.isEmpty()) {
                handler = routes.get(key);
                if (handler == null) key = key.substring(0, Math.max(0, key.lastIndexOf('/')));
            }
            if (handler == null) {
                status = 404;
                answer = error("not_found", "آدرس پیدا نشد.");
                System.out.println("No such address: " + req.method + " " + req.path);
            } else if (timesOut(req.path)) {
                status = 504;
                answer = error("gateway_timeout", "پاسخی از سرور دریافت نشد.");
            } else {
                for (String s : req.path.substring(key.length()).split("/")) {
                    if (s.isEmpty()) continue;
                    int cut = s.startsWith("psstrtag_") ? 8 : s.indexOf('-');
                    if (cut > 0) req.segments.put(s.substring(0, cut), s.substring(cut + 1));
                    else req.rest.add(s);
                }
                synchronized (this) {
                    answer = handler.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = error("server_error", String.valueOf(e));
        }
        byte[] body;
        String type;
        if (answer instanceof Raw) {
            body = ((Raw) answer).body;
            type = ((Raw) answer).type;
        } else {
            body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        req.path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String contentType = req.headers.getOrDefault("content-type", "");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType.startsWith("multipart/")) decodeMultipart(contentType, body, req);
        else decodeForm(new String(body, StandardCharsets.UTF_8), req.form);
        decodeForm(exchange.getRequestURI().getRawQuery(), req.form);
        String token = req.headers.containsKey("iztoken") ? req.headers.get("iztoken") : req.form.get("iztoken");
        req.user = userByToken(token);
        return req;
    }

    private static void decodeForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A multipart/form-data body: file parts go to req.files, the other parts to req.form. */
    private static void decodeMultipart(String contentType, byte[] body, Req req) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (head.contains("filename=")) {
                req.files.put(name.group(1), new Raw(type.find() ? type.group(1) : "application/octet-stream", content.getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                req.form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Whether the data lists this path under gateway_timeouts: the gateway answers 504 there, as when its backend is too slow. */
    private boolean timesOut(String path) {
        JSONArray paths = data.optJSONArray("gateway_timeouts");
        for (int i = 0; paths != null && i < paths.length(); i++) if (path.equals(paths.optString(i))) return true;
        return false;
    }

    // ---- helpers shared by the endpoints ----

    public JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (token.equals(u.optString("token"))) return u;
        }
        return null;
    }

    public JSONObject find(String list, String key, Object value) {
        JSONArray rows = data.optJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (String.valueOf(value).equals(row.optString(key))) return row;
        }
        return null;
    }

    /** Whether the "hash" header is the one the app computes for the device it names. */
    public static boolean deviceHashValid(Req req) throws Exception {
        String text = "iz" + req.field("package_name", "") + req.field("device_id", "") + "ACCESS_CODE_PLACEHOLDER";
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equals(req.headers.get("hash"));
    }

    public static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("response", "success").put("data", data);
    }

    public static JSONObject error(String name, String text) {
        try {
            return new JSONObject().put("response", "error").put("error_name", name).put("error_text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
