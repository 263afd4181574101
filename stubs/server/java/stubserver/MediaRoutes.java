/*
 * Stand-in backend area (not the real service): the placeholder video under /media/, made once
 * with ffmpeg (three seconds of one solid colour): placeholder.mp4 (progressive) and
 * placeholder.m3u8 with its segments seg0..2.ts (HLS). GET and HEAD honour a single
 * "Range: bytes=a-b" / "bytes=a-" (206 with Content-Range; 416 past the end), as the player and
 * the preloader ask. A test may set hold to keep every media answer back until it counts down.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaRoutes implements StubServer.Routes {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** When set, media answers wait (up to 10 s) for it to count down. */
    public volatile CountDownLatch hold;

    @Override
    public void register(StubServer server) {
        server.onRaw("GET", "/media/{name}", this::serve);
        server.onRaw("HEAD", "/media/{name}", this::serve);
    }

    @Override
    public void reset(StubServer.Seed seed) {
        hold = null;
    }

    private Object serve(StubServer.Req req) throws IOException, InterruptedException {
        CountDownLatch h = hold;
        if (h != null) h.await(10, TimeUnit.SECONDS);
        String name = req.params.get("name");
        byte[] data;
        try (InputStream in = MediaRoutes.class.getResourceAsStream("/stubserver/media/" + name)) {
            if (in == null) return new StubServer.Raw(404, "text/plain", new byte[0]);
            data = in.readAllBytes();
        }
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : "video/mp4";
        String range = req.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            StubServer.Raw raw = new StubServer.Raw(200, type, data);
            raw.headers.put("Accept-Ranges", "bytes");
            return raw;
        }
        long start = Long.parseLong(m.group(1));
        if (start >= data.length) {
            StubServer.Raw raw = new StubServer.Raw(416, type, new byte[0]);
            raw.headers.put("Content-Range", "bytes */" + data.length);
            return raw;
        }
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        StubServer.Raw raw = new StubServer.Raw(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
        raw.headers.put("Accept-Ranges", "bytes");
        raw.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return raw;
    }
}
