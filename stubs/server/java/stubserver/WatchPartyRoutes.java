/*
 * Stand-in backend area (not the real service): watch-party rooms, seeded from data/watchparty.json.
 * The config (its feature switch), the room list (paged, a keyword matches the title, the content
 * title or the code), join by room code (logged in; an unknown code answers 40401; a new member
 * counts online), the snapshot of a room (40401 for an unknown id) and leave (the member no longer
 * counts). A seeded room with ownerAwaySeconds has its owner away, closing that many seconds after
 * the reset (ownerAwayCloseAt, epoch milliseconds). Members are kept per room by user id.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WatchPartyRoutes implements StubServer.Routes {
    private final Map<Long, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> members = new HashMap<>();
    private JsonElement config;
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "watch-party/config", req -> StubServer.ok(config));
        server.on("GET", "watch-party/rooms", this::list);
        server.on("POST", "watch-party/rooms/join/{roomCode}", this::join);
        server.on("GET", "watch-party/rooms/{id}/snapshot", this::snapshot);
        server.on("POST", "watch-party/rooms/{id}/leave", this::leave);
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        rooms.clear();
        members.clear();
        config = seed.get("watchPartyConfig");
        for (JsonElement e : seed.get("watchPartyRooms").getAsJsonArray()) {
            JsonObject room = e.getAsJsonObject();
            JsonElement away = room.remove("ownerAwaySeconds");
            if (away != null) room.addProperty("ownerAwayCloseAt", System.currentTimeMillis() + away.getAsLong() * 1000);
            rooms.put(room.get("id").getAsLong(), room);
            members.put(room.get("id").getAsLong(), new HashSet<>());
        }
    }

    private synchronized Object list(StubServer.Req req) {
        int page = Math.max(1, Integer.parseInt(req.q("page", "1")));
        int pageSize = Math.max(1, Integer.parseInt(req.q("pageSize", "20")));
        String keyword = req.q("keyword", "");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject r : rooms.values()) {
            String text = r.get("title").getAsString() + " " + r.get("contentTitle").getAsString() + " " + r.get("roomCode").getAsString();
            if (text.contains(keyword)) all.add(r);
        }
        int from = Math.min(all.size(), (page - 1) * pageSize);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        out.put("total", all.size());
        return StubServer.ok(out);
    }

    private synchronized Object join(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        for (JsonObject room : rooms.values()) {
            if (room.get("roomCode").getAsString().equals(req.params.get("roomCode"))) {
                long id = room.get("id").getAsLong();
                if (members.get(id).add(user.get("id").getAsLong())) {
                    room.addProperty("onlineCount", room.get("onlineCount").getAsInt() + 1);
                }
                return StubServer.ok(snapshotOf(room));
            }
        }
        return StubServer.fail(40401, "房间不存在或已解散");
    }

    private synchronized Object snapshot(StubServer.Req req) {
        JsonObject room = rooms.get(req.longParam("id"));
        return room == null ? StubServer.fail(40401, "房间不存在或已解散") : StubServer.ok(snapshotOf(room));
    }

    private synchronized Object leave(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        JsonObject room = rooms.get(req.longParam("id"));
        if (room == null) return StubServer.fail(40401, "房间不存在或已解散");
        if (members.get(room.get("id").getAsLong()).remove(user.get("id").getAsLong())) {
            room.addProperty("onlineCount", room.get("onlineCount").getAsInt() - 1);
        }
        return StubServer.ok(null);
    }

    private static Map<String, Object> snapshotOf(JsonObject room) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("room", room);
        return snapshot;
    }
}
