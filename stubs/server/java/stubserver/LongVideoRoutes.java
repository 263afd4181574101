/*
 * Stand-in backend area (not the real service): long videos. The seed's "movies" are VodBean
 * JSON (id, title, cover, episodeCount, sourceType, playSources with episodes and qualities);
 * content/movie/detail answers one by id. content/play/resolve turns an episode into the address
 * of the stand-in's placeholder video (with its quality list). A movie may carry
 * "resolveFailures": n (its first n resolves answer HTTP 503) or "resolveStallMs": ms (its first
 * resolve answers only after that long), the failing cases the app retries. The skip rules of the
 * play screen's settings panel (SkipRuleRoutes, seed "skipRules") are part of this area.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LongVideoRoutes implements StubServer.Routes {
    /** Where the placeholder video is served (the media area). */
    public static final String PLACEHOLDER_PATH = "/media/placeholder.mp4";
    private final Map<Integer, JsonObject> movies = new LinkedHashMap<>();
    /** Resolve requests seen per content id. */
    private final Map<Integer, Integer> resolves = new HashMap<>();
    private final SkipRuleRoutes skipRules = new SkipRuleRoutes();

    @Override
    public void register(StubServer server) {
        skipRules.register(server);
        server.on("GET", "content/movie/detail", req -> {
            JsonObject movie = movies.get(Integer.parseInt(req.q("id", "0")));
            return movie != null ? StubServer.ok(movie) : StubServer.fail(404, "影片不存在");
        });
        server.on("POST", "content/play/resolve", req -> {
            int contentId = req.json().get("contentId").getAsInt();
            JsonObject movie = movies.get(contentId);
            if (movie == null) return StubServer.fail(404, "影片不存在");
            int seen;
            synchronized (this) {
                seen = resolves.merge(contentId, 1, Integer::sum);
            }
            if (movie.has("resolveFailures") && seen <= movie.get("resolveFailures").getAsInt()) {
                byte[] body = StubServer.GSON.toJson(StubServer.fail(503, "解析服务繁忙")).getBytes(StandardCharsets.UTF_8);
                return new StubServer.Raw(503, "application/json; charset=utf-8", body);
            }
            if (movie.has("resolveStallMs") && seen == 1) Thread.sleep(movie.get("resolveStallMs").getAsLong());
            String url = server.base + PLACEHOLDER_PATH;
            Map<String, Object> quality = new LinkedHashMap<>();
            quality.put("quality", "720p");
            quality.put("qualityName", "高清");
            quality.put("playType", "mp4");
            quality.put("url", url);
            List<Object> qualities = new ArrayList<>();
            qualities.add(quality);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", url);
            data.put("playType", "mp4");
            data.put("headers", new HashMap<>());
            data.put("qualities", qualities);
            return StubServer.ok(data);
        });
    }

    /** The seeded movie of this id (a copy), or null. */
    public synchronized JsonObject movie(int id) {
        JsonObject m = movies.get(id);
        return m == null ? null : m.deepCopy();
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        skipRules.reset(seed);
        movies.clear();
        resolves.clear();
        for (JsonElement e : seed.get("movies").getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            movies.put(m.get("id").getAsInt(), m);
        }
    }
}
