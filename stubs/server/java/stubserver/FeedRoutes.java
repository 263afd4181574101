/*
 * Stand-in backend area (not the real service): the short-drama feed and its events. The seed
 * (data/feed.json, "short_drama_feed") lists the feed's rows in order, each a drama of
 * ShortDramaRoutes' seed (data/dramas.json) at one episode, with the categories it belongs to;
 * the recommend feed (no categoryId) holds every row, a category feed those of that category.
 * A row is answered as the app's ShortDramaFeedBean.Item reads it, built from the drama's detail
 * for the asking user (ShortDramaRoutes.detail): content (with isFavorite), stats, profile, that
 * episode as firstEpisode with its access and playUrl (none when the user can neither play nor
 * try it). Events (play, complete, skip, favorite, not_interested, detail) are kept per device
 * key (X-Device-Key); a drama the device marked not_interested is left out of its later feeds.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedRoutes implements StubServer.Routes {
    /** The seeded rows: contentId, episodeNo, categoryIds. */
    private final List<JsonObject> rows = new ArrayList<>();
    /** Events as posted, each with its device key added under "deviceKey". */
    private final List<JsonObject> events = new ArrayList<>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "short-drama/feed", this::feed);
        server.on("POST", "short-drama/feed/events", this::event);
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        rows.clear();
        events.clear();
        for (JsonElement e : seed.get("short_drama_feed").getAsJsonArray()) rows.add(e.getAsJsonObject());
    }

    /** The events posted so far, for tests. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    @SuppressWarnings("unchecked")
    private synchronized Object feed(StubServer.Req req) {
        String device = req.header("X-Device-Key");
        String category = req.query.get("categoryId");
        int limit = Integer.parseInt(req.q("limit", "12"));
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        List<Object> items = new ArrayList<>();
        for (JsonObject row : rows) {
            long contentId = row.get("contentId").getAsLong();
            if (items.size() >= limit || notInterested(device, contentId)) continue;
            if (category != null && !row.getAsJsonArray("categoryIds").contains(new JsonPrimitive(Long.parseLong(category)))) continue;
            Map<String, Object> detail = server.area(ShortDramaRoutes.class).detail(contentId, user);
            Map<String, Object> episode = (Map<String, Object>) ((List<Object>) detail.get("episodes"))
                    .get(row.get("episodeNo").getAsInt() - 1);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("content", detail.get("content"));
            item.put("firstEpisode", episode);
            item.put("profile", detail.get("profile"));
            item.put("access", ((Map<String, Object>) detail.get("access")).get(String.valueOf(episode.get("id"))));
            item.put("stats", detail.get("stats"));
            item.put("playUrl", episode.get("playUrl"));
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        return StubServer.ok(data);
    }

    private synchronized Object event(StubServer.Req req) {
        JsonObject e = req.json();
        if (!e.has("contentId") || !e.has("eventType")) return StubServer.fail(400, "contentId 和 eventType 必填");
        e.addProperty("deviceKey", String.valueOf(req.header("X-Device-Key")));
        events.add(e);
        return StubServer.ok(null);
    }

    private boolean notInterested(String device, long contentId) {
        for (JsonObject e : events) {
            if ("not_interested".equals(e.get("eventType").getAsString()) && e.get("contentId").getAsLong() == contentId
                    && e.get("deviceKey").getAsString().equals(String.valueOf(device))) return true;
        }
        return false;
    }
}
