/*
 * Stand-in for the app's backend and update servers, which cannot be had here.
 * It is a sign-in stand-in: it knows users by token only and holds no passwords.
 * It is a billing stand-in: it hands out signed payment requests but never
 * records an order as paid.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.*;

public final class AppServer {
    public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    public JSONObject version;
    public byte[] apk;
    public final File uploads;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject pay;
    private final HttpServer server;
    private final ExecutorService pool;

    private record Part(String name, String filename, byte[] data) {}

    private AppServer(File dir) throws IOException {
        JSON.parseArray(text(dir, "users.json"), JSONObject.class).forEach(u -> users.put(u.getString("token"), u));
        JSON.parseArray(text(dir, "orders.json"), JSONObject.class).forEach(o -> orders.put(o.getString("sn"), o));
        version = JSON.parseObject(text(dir, "version.json"));
        pay = JSON.parseObject(text(dir, "pay.json"));
        apk = Files.readAllBytes(new File(dir, "app.apk").toPath());
        uploads = Files.createTempDirectory("standin-uploads").toFile();
        uploads.deleteOnExit();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static AppServer start(String dataDir) throws IOException {
        return new AppServer(new File(dataDir));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            List<Part> parts = new ArrayList<>();
            List<String> logged = new ArrayList<>();
            if (type.toLowerCase().startsWith("multipart/form-data")) {
                parts = multipart(body, type);
            } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), params);
            }
            params.forEach((k, v) -> logged.add(k + "=" + v));
            parts.forEach(p -> logged.add(p.name()));
            requests.add((method + " " + path + " " + String.join("&", logged)).trim());
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            JSONObject user = auth.startsWith("Bearer ") ? users.get(auth.substring(7).trim()) : null;
            boolean post = method.equals("POST");
            if (post && path.equals("/api/user/detail")) {
                json(ex, user == null ? fail("invalid token") : success(user));
            } else if (post && path.equals("/api/file/upload")) {
                Part file = parts.stream().filter(p -> p.name().equals("file")).findFirst().orElse(null);
                if (user == null || file == null) {
                    json(ex, fail(user == null ? "invalid token" : "no file part"));
                    return;
                }
                String name = UUID.randomUUID() + extension(file.filename());
                File stored = new File(uploads, name);
                Files.write(stored.toPath(), file.data());
                stored.deleteOnExit();
                json(ex, success(new JSONObject().fluentPut("filename", name)));
            } else if (post && path.equals("/api/web/pay/payInApp")) {
                JSONObject order = params.containsKey("orderSn") ? orders.get(params.get("orderSn")) : null;
                json(ex, user == null ? fail("invalid token") : order == null ? fail("unknown order")
                        : success(new JSONObject().fluentPut("payInfo", payInfo())));
            } else if ((post || method.equals("GET")) && path.matches("/apps/latest(/[^/]+)?")) {
                json(ex, new JSONObject().fluentPut("versionShort", version.getString("versionShort"))
                        .fluentPut("changelog", version.getString("changelog"))
                        .fluentPut("direct_install_url", url() + "/apps/download/app.apk")
                        .fluentPut("update_url", url() + "/apps/page"));
            } else if (method.equals("GET") && path.equals("/apps/download/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (method.equals("GET") && path.equals("/apps/page")) {
                String html = "<html><head><meta charset=\"utf-8\"><title>Update</title></head><body>"
                        + "<h1>Version " + escape(version.getString("versionShort")) + "</h1><pre>"
                        + escape(version.getString("changelog")) + "</pre>"
                        + "<a href=\"/apps/download/app.apk\">Download</a></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JSONObject payInfo() throws Exception {
        TreeMap<String, String> info = new TreeMap<>();
        info.put("req_partnerid", pay.getString("partnerid"));
        info.put("req_prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
        info.put("req_package", "Sign=WXPay");
        info.put("req_noncestr", UUID.randomUUID().toString().replace("-", ""));
        info.put("req_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        info.forEach((k, v) -> s.append(k).append('=').append(v).append('&'));
        s.append("key=").append(pay.getString("key"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
        info.put("req_sign", HexFormat.of().withUpperCase().formatHex(md5));
        return new JSONObject(new LinkedHashMap<>(info));
    }

    private static List<Part> multipart(byte[] body, String type) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        List<Part> parts = new ArrayList<>();
        if (!m.find()) {
            return parts;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.add(new Part(name.group(1), file.find() ? file.group(1) : null,
                        Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2))));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void form(String text, Map<String, String> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String extension(String filename) {
        String name = filename == null ? "" : filename.substring(filename.replace('\\', '/').lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject success(JSONObject data) {
        return new JSONObject().fluentPut("status", "success").fluentPut("data", data);
    }

    private static JSONObject fail(String error) {
        return new JSONObject().fluentPut("status", "fail").fluentPut("error", error);
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String text(File dir, String name) throws IOException {
        return Files.readString(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }
}
