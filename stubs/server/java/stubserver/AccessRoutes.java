/*
 * Stand-in backend area (not the real service): content access of the short dramas that
 * ShortDramaRoutes holds, asked by ContentAccessTargetRequest (contentId, episodeId or targetId).
 * A rewarded-ad unlock is prepare (a logged-in user, an episode whose rule has the rewarded ad on:
 * a business number and the rule's placement code), then complete (the business number marks the
 * unlock, recorded through ShortDramaRoutes.unlock; content scope unlocks the whole drama), and
 * check answers canPlay with the episode's requirement (satisfied once unlocked). A coin purchase
 * takes the price from the user's coins: the seeded user has none, so it answers 金币不足.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccessRoutes implements StubServer.Routes {
    /** businessNo -> {userId, contentId, episodeId (0: the whole drama)} of each prepared session. */
    private final Map<String, long[]> sessions = new LinkedHashMap<>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("POST", "content/access/rewarded/prepare", this::prepare);
        server.on("POST", "content/access/rewarded/complete", this::complete);
        server.on("POST", "content/access/check", req -> {
            JsonObject user = server.area(AuthRoutes.class).userFor(req);
            JsonObject body = req.json();
            JsonObject a = access(body, user);
            return a == null ? StubServer.fail(404, "内容不存在") : StubServer.ok(result(body, a));
        });
        server.on("POST", "content/access/coin-purchase", this::coinPurchase);
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        sessions.clear();
    }

    private synchronized Object prepare(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        JsonObject body = req.json();
        JsonObject a = access(body, user);
        if (a == null) return StubServer.fail(404, "内容不存在");
        if (!a.has("rewardedAdEnabled") || !a.get("rewardedAdEnabled").getAsBoolean()) {
            return StubServer.fail(40004, "本集不支持广告解锁");
        }
        String businessNo = "RW" + (1000 + sessions.size());
        boolean content = "content".equals(a.get("unlockScope").getAsString());
        sessions.put(businessNo, new long[] {user.get("id").getAsLong(), contentId(body), content ? 0 : episodeId(body)});
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("businessNo", businessNo);
        session.put("placementCode", a.has("rewardPlacementCode") ? a.get("rewardPlacementCode").getAsString() : "");
        session.put("pangleUserId", user.get("id").getAsString());
        session.put("extra", businessNo);
        session.put("expiresAt", "");
        return StubServer.ok(session);
    }

    private synchronized Object complete(StubServer.Req req) {
        long[] s = sessions.get(req.json().has("businessNo") ? req.json().get("businessNo").getAsString() : "");
        if (s == null) return StubServer.fail(404, "广告会话不存在");
        server.area(ShortDramaRoutes.class).unlock(s[0], s[1], s[2]);
        return StubServer.ok(null);
    }

    private Object coinPurchase(StubServer.Req req) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(40101, "请先登录");
        JsonObject body = req.json();
        JsonObject a = access(body, user);
        if (a == null) return StubServer.fail(404, "内容不存在");
        long price = a.has("coinPrice") ? a.get("coinPrice").getAsLong() : 0;
        if (!a.get("canPlay").getAsBoolean()) {
            if (price <= 0) return StubServer.fail(40003, "本集不支持金币解锁");
            long coins = user.get("coins").getAsLong();
            if (coins < price) return StubServer.fail(40002, "金币不足");
            user.addProperty("coins", coins - price);
            boolean content = "content".equals(a.get("unlockScope").getAsString());
            server.area(ShortDramaRoutes.class).unlock(user.get("id").getAsLong(), contentId(body), content ? 0 : episodeId(body));
            a = access(body, user);
        }
        return StubServer.ok(result(body, a));
    }

    /** The episode's access (ShortDramaRoutes' rule with canPlay and unlocked), or null if unknown. */
    private JsonObject access(JsonObject body, JsonObject user) {
        long contentId = contentId(body);
        long n = episodeId(body) - contentId * 100;
        ShortDramaRoutes dramas = server.area(ShortDramaRoutes.class);
        Map<String, Object> detail = dramas.detail(contentId, user);
        if (detail == null || n < 1 || n > ((List<?>) detail.get("episodes")).size()) return null;
        return dramas.access(contentId, (int) n, user);
    }

    /** The ContentAccessCheckResult: canPlay and the episode's one requirement. */
    private Map<String, Object> result(JsonObject body, JsonObject a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("scope", "episode");
        r.put("targetId", episodeId(body));
        r.put("vipEnabled", a.has("vipEnabled") && a.get("vipEnabled").getAsBoolean());
        r.put("coinPrice", a.has("coinPrice") ? a.get("coinPrice").getAsInt() : 0);
        r.put("rewardedAdEnabled", a.has("rewardedAdEnabled") && a.get("rewardedAdEnabled").getAsBoolean());
        r.put("rewardPlacementCode", a.has("rewardPlacementCode") ? a.get("rewardPlacementCode").getAsString() : "");
        r.put("rewardGrantScope", a.has("rewardGrantScope") ? a.get("rewardGrantScope").getAsString() : "");
        r.put("satisfied", a.get("canPlay").getAsBoolean());
        r.put("grantSource", a.get("unlocked").getAsBoolean() ? "unlock" : "");
        List<Object> requirements = new ArrayList<>();
        if (!"free".equals(a.get("accessMode").getAsString())) requirements.add(r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("contentId", contentId(body));
        out.put("canPlay", a.get("canPlay").getAsBoolean());
        out.put("needLogin", a.get("needLogin").getAsBoolean());
        out.put("trySeeSeconds", a.has("trialSeconds") ? a.get("trialSeconds").getAsInt() : 0);
        out.put("requirements", requirements);
        return out;
    }

    private static long contentId(JsonObject body) {
        return body.has("contentId") ? body.get("contentId").getAsLong() : 0;
    }

    /** The episode asked: episodeId, else the target id. */
    private static long episodeId(JsonObject body) {
        long e = body.has("episodeId") ? body.get("episodeId").getAsLong() : 0;
        return e > 0 ? e : body.has("targetId") ? body.get("targetId").getAsLong() : 0;
    }
}
