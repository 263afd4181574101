/*
 * Stand-in backend area (not the real service): users, password login and token refresh.
 * Password login (JSON account or mobile, password) issues an access and a refresh token, answers
 * them with the user's info, and sets the uc_session and device_token cookies. Refresh trades a
 * refresh token (used once) for a new pair; an unknown one answers 40102. token/verify answers the
 * user of the bearer token or 40101. Tokens are checked by the other areas through userFor(req).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class AuthRoutes implements StubServer.Routes {
    /** Seeded users by account. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Access token -> account. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** Refresh token -> account. */
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();

    @Override
    public void register(StubServer server) {
        server.on("POST", "user-center/auth/password-login", this::login);
        server.on("POST", "user-center/auth/refresh-token", this::refresh);
        server.on("GET", "user-center/token/verify", req -> {
            JsonObject user = userFor(req);
            return user == null ? StubServer.fail(40101, "请重新登录") : StubServer.ok(userInfo(user));
        });
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        users.clear();
        sessions.clear();
        refreshTokens.clear();
        for (JsonElement e : seed.get("users").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("account").getAsString(), u);
        }
    }

    /** A seeded user by account, or null (its state is live: a test may give it coins). */
    public synchronized JsonObject user(String account) {
        return users.get(account);
    }

    /** The logged-in user a request's bearer token names, or null. */
    public synchronized JsonObject userFor(StubServer.Req req) {
        String account = req.bearer() == null ? null : sessions.get(req.bearer());
        return account == null ? null : users.get(account);
    }

    private synchronized Object login(StubServer.Req req) {
        JsonObject body = req.json();
        String account = body.has("account") ? body.get("account").getAsString()
                : body.has("mobile") ? body.get("mobile").getAsString() : "";
        JsonObject user = users.get(account);
        String password = body.has("password") ? body.get("password").getAsString() : "";
        if (user == null || !user.get("password").getAsString().equals(password)) {
            return StubServer.fail(40001, "账号或密码错误");
        }
        Map<String, Object> data = issueTokens(account);
        data.put("userInfo", userInfo(user));
        StubServer.Raw raw = new StubServer.Raw(200, "application/json; charset=utf-8",
                StubServer.GSON.toJson(StubServer.ok(data)).getBytes(StandardCharsets.UTF_8));
        raw.headers.put("Set-Cookie", "uc_session=" + data.get("accessToken") + "; Path=/\n"
                + "device_token=dt-" + user.get("id").getAsString() + "; Path=/");
        return raw;
    }

    private synchronized Object refresh(StubServer.Req req) {
        JsonObject body = req.json();
        String token = body.has("refreshToken") ? body.get("refreshToken").getAsString() : "";
        String account = refreshTokens.remove(token);
        if (account == null) return StubServer.fail(40102, "无效的刷新令牌");
        return StubServer.ok(issueTokens(account));
    }

    private Map<String, Object> issueTokens(String account) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        sessions.put(access, account);
        refreshTokens.put(refresh, account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accessToken", access);
        data.put("refreshToken", refresh);
        return data;
    }

    /** The user as the app's UserInfoBean reads it. */
    private static Map<String, Object> userInfo(JsonObject user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", user.get("id").getAsLong());
        info.put("nickname", user.get("nickname").getAsString());
        info.put("vip", user.get("vip").getAsBoolean());
        info.put("coinBalance", user.get("coins").getAsLong());
        return info;
    }
}
