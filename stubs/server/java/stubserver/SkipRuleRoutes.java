/*
 * Part of the long-video stand-in area (LongVideoRoutes; not the real service): intro/outro skip
 * rules. Shared rules per video, episode (nid) and source come from the seed ("skipRules"); has
 * and rule answer from them; submit files a rule for review and answers its id; pending answers
 * the open submission of an episode; cancel withdraws one. has, rule and pending take vod_id, nid
 * and source as query parameters, submit and cancel a JSON body.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SkipRuleRoutes implements StubServer.Routes {
    private static final String BASE = "user-center/user/skip-rule/";
    /** Shared rules by key (vod_id/nid/source). */
    private final Map<String, JsonObject> rules = new LinkedHashMap<>();
    /** Submissions awaiting review by id. */
    private final Map<Integer, JsonObject> pending = new LinkedHashMap<>();
    private int nextId;

    private static String key(Object vodId, Object nid, Object source) {
        return vodId + "/" + nid + "/" + source;
    }

    private static String key(StubServer.Req req) {
        return key(req.q("vod_id", ""), req.q("nid", ""), req.q("source", "default"));
    }

    @Override
    public void register(StubServer server) {
        server.on("GET", BASE + "has", req -> {
            synchronized (this) {
                JsonObject rule = rules.get(key(req));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("has_rule", rule != null);
                out.put("rule_type", rule != null ? rule.get("rule_type").getAsString() : "none");
                return StubServer.ok(out);
            }
        });
        server.on("GET", BASE + "rule", req -> {
            synchronized (this) {
                JsonObject rule = rules.get(key(req));
                return rule != null ? StubServer.ok(rule) : StubServer.fail(404, "暂无规则");
            }
        });
        server.on("GET", BASE + "pending", req -> {
            synchronized (this) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("has_pending", false);
                for (Map.Entry<Integer, JsonObject> e : pending.entrySet()) {
                    JsonObject s = e.getValue();
                    if (key(s.get("vod_id").getAsInt(), s.get("nid").getAsString(), s.get("source").getAsString()).equals(key(req))) {
                        out.put("has_pending", true);
                        out.put("id", e.getKey());
                    }
                }
                return StubServer.ok(out);
            }
        });
        server.on("POST", BASE + "submit", req -> {
            synchronized (this) {
                JsonObject body = req.json();
                if (!body.has("vod_id") || !body.has("nid")) return StubServer.fail(400, "参数错误");
                if (!body.has("source") || body.get("source").isJsonNull()) body.addProperty("source", "default");
                int id = nextId++;
                pending.put(id, body);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", id);
                return StubServer.ok(out);
            }
        });
        server.on("POST", BASE + "cancel", req -> {
            synchronized (this) {
                JsonElement id = req.json().get("id");
                if (id == null || pending.remove(id.getAsInt()) == null) return StubServer.fail(404, "提交不存在");
                return StubServer.ok(null);
            }
        });
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        rules.clear();
        pending.clear();
        nextId = 1;
        for (JsonElement e : seed.get("skipRules").getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            rules.put(key(r.get("vod_id").getAsInt(), r.get("nid").getAsString(), r.get("source").getAsString()), r);
        }
    }
}
