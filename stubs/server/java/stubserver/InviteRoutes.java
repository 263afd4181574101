/*
 * Stand-in backend area (not the real service): the invite system config the share text's link is
 * built from (link_base_url, movie_param_name), from the seed's inviteConfig.
 */
package stubserver;

import com.google.gson.JsonElement;

public final class InviteRoutes implements StubServer.Routes {
    private JsonElement config;

    @Override
    public void register(StubServer server) {
        server.on("GET", "user-center/invite/system-config", req -> StubServer.ok(config));
    }

    @Override
    public void reset(StubServer.Seed seed) {
        config = seed.get("inviteConfig");
    }
}
