/*
 * Play progress against the stand-in: the first report is sent, a report 5 s later is held back,
 * a forced one goes out.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.calsavel.vod.TestSupport;
import stubserver.StubServer;

/**
 * Robolectric provides the app context for login and the reporter's HTTP calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackReporterTest {
    @Test
    public void reportsAreThrottled() {
        StubServer s = StubServer.start();
        s.reset();
        TestSupport.loginDemo();
        PlaybackReporter reporter = new PlaybackReporter();

        // The arguments are vod 101, episode 5, position 30_000 and duration 600_000, in
        // milliseconds: position 40_000 is later sent as progressSeconds 40. The send is
        // asynchronous, hence the await.
        reporter.reportProgressIfDue(101, 5, 30_000, 600_000);
        TestSupport.await("first report", () -> s.requests("PUT", "play-progress").size() == 1);
        // This report is only 5 s after the first one, so it falls inside the throttle window and
        // nothing is sent.
        reporter.reportProgressIfDue(101, 5, 35_000, 600_000);
        // The trailing true forces the send despite the throttle.
        reporter.reportProgressIfDue(101, 5, 40_000, 600_000, true);
        TestSupport.await("forced report", () -> s.requests("PUT", "play-progress").size() >= 2);

        List<StubServer.Logged> puts = s.requests("PUT", "play-progress");
        // Exactly two PUTs are expected, because the 35 s report never went out.
        assertEquals(2, puts.size());
        assertTrue(puts.get(0).body, puts.get(0).body.contains("\"episodeId\":5"));
        assertTrue(puts.get(1).body, puts.get(1).body.contains("\"progressSeconds\":40"));
        // The Bearer header shows that reports carry the demo login's access token.
        assertTrue(puts.get(1).headers.toString(), puts.get(1).headers.toString().contains("Bearer at-"));
    }
}
