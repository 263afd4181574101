/*
 * Stand-in backend area (not the real service): the favourites page's two lists, paged by page
 * (from 1) and pageSize as {list, total}, for the logged-in user only. content/movie/favorites
 * lists the favourite content ids that ShortDramaRoutes keeps (added by the short-drama screens'
 * favourite calls), the newest first, each as the VodBean the app reads: a short drama (seed
 * data/dramas.json, sourceType short_drama) or a long video (LongVideoRoutes' seed movie); an id
 * neither knows is left out. content/topic/favorites lists the user's seeded favourite topics
 * (data/collection.json: "topics" {id, title, cover}, "topicFavorites" {userId, topicIds}).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CollectionRoutes implements StubServer.Routes {
    private final Map<Integer, JsonObject> topics = new LinkedHashMap<>();
    /** User id -> favourite topic ids, in list order. */
    private final Map<Long, List<Integer>> topicFavorites = new HashMap<>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "content/movie/favorites", req -> {
            JsonObject user = server.area(AuthRoutes.class).userFor(req);
            if (user == null) return StubServer.fail(40101, "请先登录");
            List<Object> items = new ArrayList<>();
            for (long id : server.area(ShortDramaRoutes.class).favorites(user.get("id").getAsLong())) {
                Object vod = vod(id, user);
                if (vod != null) items.add(vod);
            }
            return page(req, items);
        });
        server.on("GET", "content/topic/favorites", req -> {
            JsonObject user = server.area(AuthRoutes.class).userFor(req);
            if (user == null) return StubServer.fail(40101, "请先登录");
            List<Object> items = new ArrayList<>();
            synchronized (this) {
                for (int id : topicFavorites.getOrDefault(user.get("id").getAsLong(), new ArrayList<>())) {
                    JsonObject t = topics.get(id).deepCopy();
                    t.addProperty("cover", server.base + t.get("cover").getAsString());
                    items.add(t);
                }
            }
            return page(req, items);
        });
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        topics.clear();
        topicFavorites.clear();
        for (JsonElement e : seed.get("topics").getAsJsonArray()) {
            topics.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.get("topicFavorites").getAsJsonArray()) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("topicIds")) ids.add(id.getAsInt());
            topicFavorites.put(e.getAsJsonObject().get("userId").getAsLong(), ids);
        }
    }

    /** A favourite content id as a VodBean: the short drama of that id, else the movie, else null. */
    private Object vod(long id, JsonObject user) {
        Map<String, Object> drama = server.area(ShortDramaRoutes.class).detail(id, user);
        if (drama == null) return server.area(LongVideoRoutes.class).movie((int) id);
        JsonObject content = (JsonObject) drama.get("content");
        Map<String, Object> vod = new LinkedHashMap<>();
        vod.put("id", id);
        vod.put("title", content.get("title").getAsString());
        vod.put("cover", content.get("coverImg").getAsString());
        vod.put("episodeCount", content.get("episodeTotal").getAsInt());
        vod.put("sourceType", "short_drama");
        return vod;
    }

    private static Object page(StubServer.Req req, List<Object> items) {
        int page = Math.max(1, Integer.parseInt(req.q("page", "1")));
        int size = Math.max(1, Integer.parseInt(req.q("pageSize", "20")));
        int from = Math.min(items.size(), (page - 1) * size);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", new ArrayList<>(items.subList(from, Math.min(items.size(), from + size))));
        data.put("total", items.size());
        return StubServer.ok(data);
    }
}
