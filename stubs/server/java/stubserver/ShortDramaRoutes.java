/*
 * Stand-in backend area (not the real service): short dramas with their episodes and per-episode
 * access, favourites, and coin unlocks. A drama's seed (data/dramas.json) holds its content, stats
 * and profile and access rules by episode range (accessMode free / coin / vip / ad, unlockScope
 * episode or content, coinPrice, trialSeconds, the rewarded-ad settings); its episodes (id
 * contentId * 100 + number, each playing the placeholder video) are made from episodeTotal.
 * detail() gives a drama as the app's ShortDramaDetailBean reads it, for the asking user: access
 * keyed by episode id, canPlay/unlocked from that user's unlocks and VIP, and no playUrl on an
 * episode the user can neither play nor try (no trialSeconds). A coin unlock takes the price from
 * the user's coins (AuthRoutes' user; the seeded one has none, so it answers 金币不足); an episode
 * of content scope unlocks the whole drama. unlock() records an unlock for another area (a
 * rewarded-ad grant). Favourites are per user and per content id (dramas and movies alike);
 * CollectionRoutes lists them.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ShortDramaRoutes implements StubServer.Routes {
    /** Seeded dramas by content id. */
    private final Map<Long, JsonObject> dramas = new LinkedHashMap<>();
    /** "userId:contentId:episodeId" of each unlock; episodeId 0 is the whole drama. */
    private final Set<String> unlocks = new HashSet<>();
    /** User id -> favourite content ids, in the order added. */
    private final Map<Long, Set<Long>> favorites = new HashMap<>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        // Not a number (short-drama/feed): left to the next route that matches.
        server.on("GET", "short-drama/{id}", req -> {
            if (!req.params.get("id").matches("\\d+")) return null;
            Map<String, Object> detail = detail(req.longParam("id"), user(req));
            return detail == null ? StubServer.fail(404, "短剧不存在") : StubServer.ok(detail);
        });
        server.on("POST", "short-drama/{id}/episodes/{episodeId}/unlock", this::coinUnlock);
        server.on("GET", "content/movie/{id}/favorite", req -> {
            JsonObject user = user(req);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("favorited", user != null && isFavorite(id(user), req.longParam("id")));
            return StubServer.ok(data);
        });
        server.on("POST", "content/movie/{id}/favorite", req -> setFavorite(req, true));
        server.on("DELETE", "content/movie/{id}/favorite", req -> setFavorite(req, false));
        server.onRaw("GET", "/media/drama/cover.png", req -> {
            try (InputStream in = ShortDramaRoutes.class.getResourceAsStream("/stubserver/drama_cover.png")) {
                return new StubServer.Raw(200, "image/png", in.readAllBytes());
            }
        });
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        dramas.clear();
        unlocks.clear();
        favorites.clear();
        for (JsonElement e : seed.get("dramas").getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            dramas.put(d.getAsJsonObject("content").get("id").getAsLong(), d);
        }
    }

    /** A drama as the detail endpoint answers it for this user (null: logged out), or null if unknown. */
    public synchronized Map<String, Object> detail(long contentId, JsonObject user) {
        JsonObject drama = dramas.get(contentId);
        if (drama == null) return null;
        JsonObject content = absolute(drama.getAsJsonObject("content"), "coverImg", "posterImg");
        content.addProperty("isFavorite", user != null && isFavorite(id(user), contentId));
        Map<String, Object> access = new LinkedHashMap<>();
        List<Object> episodes = new ArrayList<>();
        for (int n = 1; n <= content.get("episodeTotal").getAsInt(); n++) {
            JsonObject a = access(contentId, n, user);
            boolean canPlay = a.get("canPlay").getAsBoolean();
            boolean trial = a.has("trialSeconds") && a.get("trialSeconds").getAsLong() > 0;
            Map<String, Object> ep = new LinkedHashMap<>();
            ep.put("id", contentId * 100 + n);
            ep.put("episodeNo", n);
            ep.put("shortTitle", "第" + n + "集");
            ep.put("episodeTitle", content.get("title").getAsString() + " 第" + n + "集");
            ep.put("displayName", "第" + n + "集");
            ep.put("playUrl", canPlay || trial ? server.base + "/media/placeholder.mp4" : "");
            ep.put("sort", n);
            ep.put("durationSeconds", 3);
            ep.put("isPreview", !canPlay && trial);
            ep.put("isVip", "vip".equals(a.get("accessMode").getAsString()));
            ep.put("status", 1);
            episodes.add(ep);
            access.put(String.valueOf(contentId * 100 + n), a);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("content", content);
        out.put("stats", drama.get("stats"));
        out.put("profile", absolute(drama.getAsJsonObject("profile"), "portraitCover"));
        out.put("access", access);
        out.put("episodes", episodes);
        return out;
    }

    /** Episode number n's access for this user: its seed rule with canPlay, unlocked and needLogin. */
    public synchronized JsonObject access(long contentId, int n, JsonObject user) {
        JsonObject a = new JsonObject();
        for (JsonElement e : dramas.get(contentId).getAsJsonArray("access")) {
            JsonObject rule = e.getAsJsonObject();
            if (rule.get("from").getAsInt() <= n && n <= rule.get("to").getAsInt()) a = rule.deepCopy();
        }
        a.remove("from");
        a.remove("to");
        if (!a.has("accessMode")) a.addProperty("accessMode", "free");
        if (!a.has("unlockScope")) a.addProperty("unlockScope", "episode");
        String mode = a.get("accessMode").getAsString();
        long uid = user == null ? 0 : id(user);
        boolean unlocked = user != null && !"free".equals(mode) && (unlocks.contains(uid + ":" + contentId + ":0")
                || unlocks.contains(uid + ":" + contentId + ":" + (contentId * 100 + n)));
        boolean canPlay = "free".equals(mode) || unlocked || ("vip".equals(mode) && user != null && user.get("vip").getAsBoolean());
        a.addProperty("canPlay", canPlay);
        a.addProperty("unlocked", unlocked);
        a.addProperty("needLogin", !canPlay && user == null);
        return a;
    }

    /** Records an unlock of one episode (episodeId 0: the whole drama), e.g. a rewarded-ad grant. */
    public synchronized void unlock(long userId, long contentId, long episodeId) {
        unlocks.add(userId + ":" + contentId + ":" + episodeId);
    }

    /** This user's favourite content ids, the newest first (the favourites page lists them). */
    public synchronized List<Long> favorites(long userId) {
        List<Long> ids = new ArrayList<>(favorites.getOrDefault(userId, new LinkedHashSet<>()));
        java.util.Collections.reverse(ids);
        return ids;
    }

    public synchronized boolean isFavorite(long userId, long contentId) {
        return favorites.getOrDefault(userId, new LinkedHashSet<>()).contains(contentId);
    }

    private synchronized Object coinUnlock(StubServer.Req req) {
        JsonObject user = user(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        long contentId = req.longParam("id");
        long episodeId = req.longParam("episodeId");
        JsonObject drama = dramas.get(contentId);
        int n = (int) (episodeId - contentId * 100);
        if (drama == null || n < 1 || n > drama.getAsJsonObject("content").get("episodeTotal").getAsInt()) {
            return StubServer.fail(404, "剧集不存在");
        }
        JsonObject a = access(contentId, n, user);
        if (a.get("canPlay").getAsBoolean()) return StubServer.ok(null);
        long price = a.has("coinPrice") ? a.get("coinPrice").getAsLong() : 0;
        if (price <= 0) return StubServer.fail(40003, "本集不支持金币解锁");
        long coins = user.get("coins").getAsLong();
        if (coins < price) return StubServer.fail(40002, "金币不足");
        user.addProperty("coins", coins - price);
        unlock(id(user), contentId, "content".equals(a.get("unlockScope").getAsString()) ? 0 : episodeId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("coinBalance", coins - price);
        return StubServer.ok(data);
    }

    private synchronized Object setFavorite(StubServer.Req req, boolean add) {
        JsonObject user = user(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        Set<Long> set = favorites.computeIfAbsent(id(user), k -> new LinkedHashSet<>());
        if (add) set.add(req.longParam("id"));
        else set.remove(req.longParam("id"));
        return StubServer.ok(null);
    }

    private JsonObject user(StubServer.Req req) {
        return server.area(AuthRoutes.class).userFor(req);
    }

    private static long id(JsonObject user) {
        return user.get("id").getAsLong();
    }

    /** A copy with the named paths made absolute on this server. */
    private JsonObject absolute(JsonObject o, String... keys) {
        JsonObject c = o.deepCopy();
        for (String k : keys) {
            if (c.has(k) && c.get(k).getAsString().startsWith("/")) c.addProperty(k, server.base + c.get(k).getAsString());
        }
        return c;
    }
}
