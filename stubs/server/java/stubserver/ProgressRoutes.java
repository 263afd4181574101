/*
 * Stand-in backend area (not the real service): the logged-in user's play progress. PUT records
 * the latest progress per content ({contentId, episodeId, progressSeconds, durationSeconds,
 * platform}); GET lists the user's records, newest first. Both need a bearer token (AuthRoutes).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProgressRoutes implements StubServer.Routes {
    /** userId:contentId -> the latest record. */
    private final Map<String, JsonObject> records = new LinkedHashMap<>();

    @Override
    public void register(StubServer server) {
        server.on("PUT", "user-center/user/play-progress", req -> {
            JsonObject user = server.area(AuthRoutes.class).userFor(req);
            if (user == null) return StubServer.fail(40101, "请先登录");
            JsonObject body = req.json();
            if (!body.has("contentId")) return StubServer.fail(400, "contentId 不能为空");
            synchronized (this) {
                String key = user.get("id").getAsString() + ":" + body.get("contentId").getAsLong();
                records.remove(key);
                records.put(key, body);
            }
            return StubServer.ok(null);
        });
        server.on("GET", "user-center/user/play-progress", req -> {
            JsonObject user = server.area(AuthRoutes.class).userFor(req);
            if (user == null) return StubServer.fail(40101, "请先登录");
            List<JsonObject> list = new ArrayList<>();
            synchronized (this) {
                String prefix = user.get("id").getAsString() + ":";
                records.forEach((k, v) -> {
                    if (k.startsWith(prefix)) list.add(v);
                });
            }
            Collections.reverse(list);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", list.size());
            return StubServer.ok(page);
        });
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        records.clear();
    }
}
