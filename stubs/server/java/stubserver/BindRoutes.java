/*
 * Stand-in backend area (not the real service): binding a phone or an email to the logged-in user
 * (AuthRoutes). send-bind-mobile-code / send-bind-email-code make a 6-digit code for the target
 * (the message a real backend would send is only printed here; codeFor gives it to tests) and
 * refuse a wrong built-in captcha if the body carries one (CaptchaRoutes); bind/mobile and
 * bind/email check the code and set the user's mobile or email. An empty target or code is refused.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class BindRoutes implements StubServer.Routes {
    /** "mobile:138..." or "email:a@b" -> the code last sent there. */
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("POST", "user-center/bind/send-bind-mobile-code", req -> sendCode(req, "mobile"));
        server.on("POST", "user-center/bind/send-bind-email-code", req -> sendCode(req, "email"));
        server.on("POST", "user-center/bind/mobile", req -> bind(req, "mobile"));
        server.on("POST", "user-center/bind/email", req -> bind(req, "email"));
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        codes.clear();
    }

    /** The code last sent to a phone or email (what its owner would receive), or null. */
    public synchronized String codeFor(String target) {
        for (Map.Entry<String, String> e : codes.entrySet()) {
            if (e.getKey().endsWith(":" + target)) return e.getValue();
        }
        return null;
    }

    private synchronized Object sendCode(StubServer.Req req, String key) {
        if (server.area(AuthRoutes.class).userFor(req) == null) return StubServer.fail(401, "请先登录");
        JsonObject body = req.json();
        String target = text(body, key);
        if (target.isEmpty()) return StubServer.fail(400, "mobile".equals(key) ? "请输入手机号" : "请输入邮箱");
        Map<String, Object> refused = server.area(CaptchaRoutes.class).check(body);
        if (refused != null) return refused;
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key + ":" + target, code);
        System.out.println("[stub] bind code for " + target + ": " + code);
        return StubServer.ok(null);
    }

    private synchronized Object bind(StubServer.Req req, String key) {
        JsonObject user = server.area(AuthRoutes.class).userFor(req);
        if (user == null) return StubServer.fail(401, "请先登录");
        JsonObject body = req.json();
        String target = text(body, key);
        String code = text(body, "code");
        if (target.isEmpty() || code.isEmpty()) return StubServer.fail(400, "请填写完整");
        if (!code.equals(codes.get(key + ":" + target))) return StubServer.fail(1002, "验证码错误");
        codes.remove(key + ":" + target);
        user.addProperty(key, target);
        return StubServer.ok(null);
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString().trim() : "";
    }
}
