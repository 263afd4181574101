/*
 * Stand-in backend area (not the real service): the platform config the app reads at start (each
 * config value as JSON text under its key: "nav" with the bottom bar and pageHeaderNav,
 * "short_drama" with its tabs, "maintenance"; plus the hot search words), the version check (a
 * newer version than the one asked about, with the download address of a placeholder APK served
 * here), the rank boards, and the plain files these name: icons (one solid colour each), web
 * pages and the APK. Addresses in the seed written "{base}" are this server's.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PlatformRoutes implements StubServer.Routes {
    /** The placeholder update APK: bytes, not an installable package. */
    public static final byte[] APK = new byte[96 * 1024];

    static {
        Arrays.fill(APK, (byte) 0x5a);
    }

    private StubServer server;
    private JsonObject config;
    private JsonArray hotSearchWords;
    private JsonObject appVersion;
    private JsonArray rankBoards;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "platform/config", req -> StubServer.ok(platformConfig()));
        server.on("GET", "platform/app/version-check", this::versionCheck);
        server.on("GET", "discovery/rank-boards", req -> StubServer.ok(rankBoards));
        server.onRaw("GET", "/icons/{name}.png", req -> icon(req.params.get("name")));
        server.onRaw("GET", "/pages/{name}.html", req -> page(req.params.get("name")));
        server.onRaw("GET", "/files/app-update.apk",
                req -> new StubServer.Raw(200, "application/vnd.android.package-archive", APK));
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        config = seed.get("platform_config").getAsJsonObject();
        hotSearchWords = seed.get("hot_search_words").getAsJsonArray();
        appVersion = seed.get("app_version").getAsJsonObject();
        rankBoards = seed.get("rank_boards").getAsJsonArray();
    }

    /** Replaces one config value (e.g. "nav", "maintenance"), for tests. */
    public synchronized void setConfig(String key, JsonElement value) {
        config.add(key, value);
    }

    private synchronized Map<String, Object> platformConfig() {
        Map<String, String> configs = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            configs.put(e.getKey(), e.getValue().toString().replace("{base}", server.base));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("configs", configs);
        data.put("hotSearchWords", hotSearchWords);
        return data;
    }

    private synchronized Object versionCheck(StubServer.Req req) {
        String latest = appVersion.get("versionName").getAsString();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hasNewVersion", compare(latest, req.q("version", "0")) > 0);
        data.put("versionName", latest);
        data.put("versionInfo", appVersion.get("versionInfo").getAsString());
        data.put("downloadUrl", server.base + appVersion.get("apk").getAsString());
        return StubServer.ok(data);
    }

    /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static StubServer.Raw icon(String name) throws Exception {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Raw(200, "image/png", out.toByteArray());
    }

    private static StubServer.Raw page(String name) {
        String html = "<html><body><h1>" + name + "</h1></body></html>";
        return new StubServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
