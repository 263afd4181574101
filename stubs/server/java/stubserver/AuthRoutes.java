/*
 * Stand-in backend area (not the real service): users, password login and token refresh.
 * Tokens are issued at login and checked by the other areas through userFor(req).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AuthRoutes implements StubServer.Routes {
    /** Seeded users by account. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Access token -> account. */
    private final Map<String, String> sessions = new LinkedHashMap<>();

    @Override
    public void register(StubServer server) {
    }

    @Override
    public void reset(StubServer.Seed seed) {
        users.clear();
        sessions.clear();
        for (JsonElement e : seed.get("users").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("account").getAsString(), u);
        }
    }

    /** The logged-in user a request's bearer token names, or null. */
    public synchronized JsonObject userFor(StubServer.Req req) {
        String account = req.bearer() == null ? null : sessions.get(req.bearer());
        return account == null ? null : users.get(account);
    }
}
