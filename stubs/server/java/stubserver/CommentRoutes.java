/*
 * Stand-in backend area (not the real service): the comments of a movie or drama, kept in memory
 * and seeded from data/comments.json. List (paged, "latest" = newest first, "hot" = most liked
 * first), post a comment or a reply (logged in; a blank text is refused; a repeated requestId
 * gives back the comment already made), delete one's own comment, report a comment with one of
 * the report types of the seed, and react (1 like, -1 dislike; the same reaction again takes it
 * back), which changes the comment's counts. The logged-in user comes from AuthRoutes.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CommentRoutes implements StubServer.Routes {
    /** Every comment by id, in the order made. */
    private final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    /** Comment id -> (user id -> 1 or -1). */
    private final Map<Integer, Map<Long, Integer>> reactions = new HashMap<>();
    /** requestId of a post -> the comment it made. */
    private final Map<String, JsonObject> byRequest = new HashMap<>();
    private final Set<String> reportTypes = new HashSet<>();
    /** Reports received: comment id, user id, type, reason. */
    public final List<JsonObject> reports = new ArrayList<>();
    private int nextId;
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "content/movie/{id}/comments", this::list);
        server.on("POST", "content/movie/{id}/comments", this::post);
        server.on("DELETE", "content/comment/{id}", this::delete);
        server.on("POST", "content/comment/{id}/report", this::report);
        server.on("POST", "content/comment/{id}/reaction", this::react);
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        comments.clear();
        reactions.clear();
        byRequest.clear();
        reportTypes.clear();
        reports.clear();
        nextId = 1;
        for (JsonElement e : seed.get("comments").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            comments.put(c.get("id").getAsInt(), c);
            nextId = Math.max(nextId, c.get("id").getAsInt() + 1);
        }
        for (JsonElement e : seed.get("commentReportTypes").getAsJsonArray()) {
            reportTypes.add(e.getAsJsonObject().get("code").getAsString());
        }
    }

    private synchronized Object list(StubServer.Req req) {
        long contentId = req.longParam("id");
        int page = Math.max(1, Integer.parseInt(req.q("page", "1")));
        int pageSize = Math.max(1, Integer.parseInt(req.q("pageSize", "20")));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : comments.values()) if (c.get("contentId").getAsLong() == contentId) all.add(c);
        Comparator<JsonObject> newest = Comparator.comparingInt((JsonObject c) -> c.get("id").getAsInt()).reversed();
        all.sort("hot".equals(req.q("sort", "latest"))
                ? Comparator.comparingInt((JsonObject c) -> c.get("likeCount").getAsInt()).reversed().thenComparing(newest)
                : newest);
        int from = Math.min(all.size(), (page - 1) * pageSize);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        out.put("total", all.size());
        out.put("page", page);
        out.put("pageSize", pageSize);
        return StubServer.ok(out);
    }

    private synchronized Object post(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(401, "请先登录");
        JsonObject body = req.json();
        String content = body.has("content") && !body.get("content").isJsonNull() ? body.get("content").getAsString().trim() : "";
        if (content.isEmpty()) return StubServer.fail(400, "评论内容不能为空");
        String requestId = body.has("requestId") && !body.get("requestId").isJsonNull() ? body.get("requestId").getAsString() : null;
        if (requestId != null && byRequest.containsKey(requestId)) return StubServer.ok(byRequest.get(requestId));
        int parentId = body.has("parentId") && !body.get("parentId").isJsonNull() ? body.get("parentId").getAsInt() : 0;
        long contentId = req.longParam("id");
        JsonObject parent = parentId > 0 ? comments.get(parentId) : null;
        if (parentId > 0 && (parent == null || parent.get("contentId").getAsLong() != contentId)) {
            return StubServer.fail(404, "回复的评论不存在");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId++);
        c.addProperty("contentId", contentId);
        c.addProperty("parentId", parentId);
        c.addProperty("userId", user.get("id").getAsLong());
        c.addProperty("userName", user.get("nickname").getAsString());
        c.addProperty("replyUserName", parent == null ? "" : parent.get("userName").getAsString());
        c.addProperty("content", content);
        c.addProperty("likeCount", 0);
        c.addProperty("dislikeCount", 0);
        c.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        comments.put(c.get("id").getAsInt(), c);
        if (requestId != null) byRequest.put(requestId, c);
        return StubServer.ok(c);
    }

    private synchronized Object delete(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(401, "请先登录");
        JsonObject c = comments.get((int) req.longParam("id"));
        if (c == null) return StubServer.fail(404, "评论不存在");
        if (c.get("userId").getAsLong() != user.get("id").getAsLong()) return StubServer.fail(403, "只能删除自己的评论");
        comments.remove(c.get("id").getAsInt());
        return StubServer.ok(null);
    }

    private synchronized Object report(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(401, "请先登录");
        if (!comments.containsKey((int) req.longParam("id"))) return StubServer.fail(404, "评论不存在");
        JsonObject body = req.json();
        String type = body.has("reasonType") && !body.get("reasonType").isJsonNull() ? body.get("reasonType").getAsString() : "";
        if (!reportTypes.contains(type)) return StubServer.fail(400, "举报类型无效");
        JsonObject r = new JsonObject();
        r.addProperty("commentId", req.longParam("id"));
        r.addProperty("userId", user.get("id").getAsLong());
        r.addProperty("reasonType", type);
        r.add("reason", body.get("reason"));
        reports.add(r);
        return StubServer.ok(null);
    }

    private synchronized Object react(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(401, "请先登录");
        int id = (int) req.longParam("id");
        JsonObject c = comments.get(id);
        if (c == null) return StubServer.fail(404, "评论不存在");
        JsonObject body = req.json();
        int value = body.has("value") && !body.get("value").isJsonNull() ? body.get("value").getAsInt() : 0;
        if (value != 1 && value != -1) return StubServer.fail(400, "无效的操作");
        Map<Long, Integer> mine = reactions.computeIfAbsent(id, k -> new HashMap<>());
        long userId = user.get("id").getAsLong();
        Integer before = mine.remove(userId);
        if (before != null) count(c, before, -1);
        if (before == null || before != value) {
            mine.put(userId, value);
            count(c, value, 1);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("likeCount", c.get("likeCount").getAsInt());
        out.put("dislikeCount", c.get("dislikeCount").getAsInt());
        return StubServer.ok(out);
    }

    private static void count(JsonObject c, int value, int delta) {
        String key = value > 0 ? "likeCount" : "dislikeCount";
        c.addProperty(key, Math.max(0, c.get(key).getAsInt() + delta));
    }
}
