/*
 * Stand-in for the app's backend (not the real service): a small HTTP server on 127.0.0.1 that
 * answers the endpoints the app's jobs call, with in-memory state seeded from the JSON files of
 * stubs/server/data (on the test class path under stubserver/). Each area of the API is one
 * Routes class that registers its paths here; state lives in the areas and is rebuilt by reset().
 * start() runs one server per JVM on a free port and points the app's API root (the system
 * property vod.api.base, read by app.endpoints.ApiConfig) at it. Every request is logged, so a
 * test can see what reached the backend, and a test can make the next matching request fail
 * (failNext) to reach the app's error paths.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    /** One area of the API: registers its routes and (re)builds its state from the seed. */
    public interface Routes {
        void register(StubServer server);

        void reset(Seed seed);
    }

    /** Answers one request: a value written as JSON, or a Raw answer. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** The seed data: every top-level key of every file in data/. */
    public static final class Seed {
        public final JsonObject root = new JsonObject();

        public JsonElement get(String key) {
            JsonElement e = root.get(key);
            return e == null ? null : e.deepCopy();
        }
    }

    /**
     * An answer written as it is (status, type, bytes, headers), for media, non-JSON bodies and
     * answers with headers; a header value with several lines is sent as one header per line.
     */
    public static final class Raw {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static final class Req {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Req(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }

        public long longParam(String name) {
            return Long.parseLong(params.get(name));
        }

        public String q(String name, String fallback) {
            String v = query.get(name);
            return v == null ? fallback : v;
        }

        public JsonObject json() {
            if (body == null || body.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The bearer token sent, or null. */
        public String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
        }
    }

    /** A logged request, for tests. */
    public static final class Logged {
        public final String method, path, body;
        public final Map<String, String> headers, query;

        Logged(Req r) {
            method = r.method;
            path = r.path;
            body = r.body;
            headers = r.headers;
            query = r.query;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(sb, "([^/]+)");
            }
            m.appendTail(sb);
            pattern = Pattern.compile(sb.toString());
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The data files under data/, each read into the seed. */
    private static final String[] SEED_FILES = {"users.json", "comments.json", "platform.json", "invite.json", "longvideo.json", "dramas.json", "ads.json", "feed.json", "watchparty.json", "collection.json"};
    private static StubServer instance;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final List<Routes> areas = new ArrayList<>();
    private final List<Logged> log = Collections.synchronizedList(new ArrayList<>());
    /** "METHOD pathPart" entries: the next request matching one gets a 500 answer (failNext). */
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());
    public final String base;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        areas.add(new AuthRoutes());
        areas.add(new MediaRoutes());
        areas.add(new ProgressRoutes());
        areas.add(new InviteRoutes());
        areas.add(new CommentRoutes());
        areas.add(new BindRoutes());
        areas.add(new CaptchaRoutes());
        areas.add(new PlatformRoutes());
        areas.add(new LongVideoRoutes());
        areas.add(new ShortDramaRoutes());
        areas.add(new AdRoutes());
        areas.add(new FeedRoutes());
        areas.add(new WatchPartyRoutes());
        areas.add(new AccessRoutes());
        areas.add(new CollectionRoutes());
        for (Routes a : areas) a.register(this);
        reset();
        http.start();
    }

    /** Starts the one server of this JVM (once) and points the app at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("vod.api.base", instance.base + "/api/");
        return instance;
    }

    /** Back to the seed state, with an empty request log. */
    public synchronized void reset() {
        Seed seed = new Seed();
        for (String f : SEED_FILES) {
            try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + f)) {
                if (in == null) throw new IllegalStateException("seed file missing: " + f);
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) seed.root.add(e.getKey(), e.getValue());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Routes a : areas) a.reset(seed);
        log.clear();
        failures.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends Routes> T area(Class<T> type) {
        for (Routes a : areas) if (type.isInstance(a)) return (T) a;
        throw new IllegalArgumentException(type.getName());
    }

    /** Registers a route; the template is the path under /api/ with {name} parts. */
    public void on(String method, String template, Handler handler) {
        routes.add(new Route(method, "/api/" + template, handler));
    }

    /** Registers a route on a path outside /api/ (media, pages). */
    public void onRaw(String method, String fullPath, Handler handler) {
        routes.add(new Route(method, fullPath, handler));
    }

    public List<Logged> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public List<Logged> requests(String method, String pathPart) {
        List<Logged> out = new ArrayList<>();
        for (Logged l : requests()) if (l.method.equals(method) && l.path.contains(pathPart)) out.add(l);
        return out;
    }

    /** For tests of the app's error paths: the next METHOD request whose path contains pathPart fails with 500. */
    public void failNext(String method, String pathPart) {
        failures.add(method + " " + pathPart);
    }

    private boolean takeFailure(Req req) {
        synchronized (failures) {
            for (String f : failures) {
                int i = f.indexOf(' ');
                if (f.substring(0, i).equals(req.method) && req.path.contains(f.substring(i + 1))) {
                    return failures.remove(f);
                }
            }
        }
        return false;
    }

    /** The app's answer envelope: code 0 with data. */
    public static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", "success");
        m.put("data", data);
        return m;
    }

    /** The envelope of a refused request: the code and the message the app shows. */
    public static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", null);
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] in = readAll(ex.getRequestBody());
        Req req = new Req(ex.getRequestMethod(), URLDecoder.decode(path, "UTF-8"), new String(in, StandardCharsets.UTF_8));
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey(), h.getValue().get(0));
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String p : rawQuery.split("&")) {
                int i = p.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
                req.query.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        log.add(new Logged(req));
        Object out;
        int status = 200;
        try {
            if (takeFailure(req)) throw new IllegalStateException("failure asked for by a test");
            out = dispatch(req);
            if (out == null) {
                status = 404;
                out = fail(404, "not found: " + req.method + " " + req.path);
            }
        } catch (Exception e) {
            status = 500;
            out = fail(500, String.valueOf(e));
        }
        if (out instanceof Raw) {
            Raw raw = (Raw) out;
            raw.headers.forEach((k, v) -> {
                for (String line : v.split("\n")) ex.getResponseHeaders().add(k, line);
            });
            write(ex, raw.status, raw.type, raw.body);
        } else {
            write(ex, status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first matching route's answer; a handler answering null leaves the request to the next match. */
    private Object dispatch(Req req) throws Exception {
        String path = req.path.replaceAll("/{2,}", "/");
        for (Route r : routes) {
            if (!r.method.equals(req.method)) continue;
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            for (int i = 0; i < r.names.size(); i++) req.params.put(r.names.get(i), m.group(i + 1));
            Object out = r.handler.handle(req);
            if (out != null) return out;
        }
        return null;
    }

    private static void write(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
