/*
 * Stand-in backend area (not the real service): ad placements and ad events. The client-config
 * endpoint answers the seeded placements (data/ads.json) that match the asked business ("all",
 * or the placement's own, or a placement of business "all"), scene and codes; material and
 * target paths starting with "/" are made absolute on this server, which also serves the
 * placeholder ad image. The events endpoint records every event it gets, for the tests to read.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AdRoutes implements StubServer.Routes {
    private final List<JsonObject> placements = new ArrayList<>();
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on("GET", "operation/ad-placement/client-config", this::clientConfig);
        server.on("POST", "operation/ad-placement/events", req -> {
            events.add(req.json());
            return StubServer.ok(null);
        });
        server.onRaw("GET", "/media/ad/ad_material.png", req -> {
            try (InputStream in = AdRoutes.class.getResourceAsStream("/stubserver/ad_material.png")) {
                return new StubServer.Raw(200, "image/png", in.readAllBytes());
            }
        });
    }

    @Override
    public void reset(StubServer.Seed seed) {
        placements.clear();
        events.clear();
        for (JsonElement e : seed.get("ad_placements").getAsJsonArray()) placements.add(e.getAsJsonObject());
    }

    private Object clientConfig(StubServer.Req req) {
        String business = req.q("business", "all");
        String scene = req.q("scene", "");
        String codes = req.q("codes", "");
        List<String> codeList = Arrays.asList(codes.split(","));
        List<JsonObject> out = new ArrayList<>();
        synchronized (this) {
            for (JsonObject p : placements) {
                String b = p.get("businessType").getAsString();
                if (!business.equals("all") && !b.equals(business) && !b.equals("all")) continue;
                if (!scene.isEmpty() && !p.get("sceneType").getAsString().equals(scene)) continue;
                if (!codes.isEmpty() && !codeList.contains(p.get("code").getAsString())) continue;
                JsonObject c = p.deepCopy();
                for (String k : new String[] {"materialUrl", "targetUrl"}) {
                    if (c.has(k) && c.get(k).getAsString().startsWith("/")) c.addProperty(k, server.base + c.get(k).getAsString());
                }
                out.add(c);
            }
        }
        return StubServer.ok(out);
    }

    /** The events received since the last reset, in order. */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
