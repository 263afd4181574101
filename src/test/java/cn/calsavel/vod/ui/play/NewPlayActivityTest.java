/*
 * NewPlayActivity as a deep link opens it, with a VodBean that holds only an id: it gets the
 * detail from the backend stand-in, resolves the chosen episode (deep_link_nid) and plays the
 * placeholder video it is given (three seconds). On the ijk screen, the intro and outro set in the
 * settings panel are skipped, the outro ending the episode (and with it the screen, as the sleep
 * timer's "end of this episode" asks), and again on each later opening; a tapped episode row plays
 * its episode.
 */
package cn.calsavel.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.VodBean;
import media.TestCodecs;
import stubserver.StubServer;
import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class NewPlayActivityTest {
    /** Opens the screen as a deep link does: a VodBean with only its id, and the episode id (0: the first). */
    private static NewPlayActivity open(Class<? extends NewPlayActivity> screen, int vodId, int episodeId) {
        StubServer.start().reset();
        TestCodecs.install();
        VodBean vod = new VodBean();
        vod.setVodId(vodId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(NewPlayActivity.KEY_VOD, vod)
                .putExtra(NewPlayActivity.KEY_DEEP_LINK_NID, episodeId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void playsTheDeepLinkedEpisode() {
        StubServer s = StubServer.start();
        NewPlayActivity activity = open(NewPlayActivity.class, 101, 5002);
        TestSupport.runUntil("playing", () -> activity.videoView.getCurrentPosition() >= 500);
        assertTrue(activity.videoView.getCurrentPosition() >= 500);
        assertEquals("山海行", activity.mVodBean.title());
        assertEquals(1, activity.urlIndex);
        assertEquals(1, s.requests("GET", "content/movie/detail").size());
        assertTrue(s.requests("POST", "content/play/resolve").get(0).body.contains("\"episodeId\":5002"));
    }

    /** Plays until the screen closes (after 播完本集) or, without it, the episode ends; the last position before. */
    private static long playToTheEnd(NewPlayActivity activity, boolean closes) {
        VideoView video = activity.videoView;
        TestSupport.runUntil("playing", video::isPlaying);
        assertTrue("started at " + video.getCurrentPosition(), video.getCurrentPosition() >= 1000);
        long[] last = {0};
        TestSupport.runUntil("the outro", () -> {
            boolean ended = closes ? activity.isFinishing() : video.getCurrentPlayState() == VideoView.STATE_PLAYBACK_COMPLETED;
            if (!ended) last[0] = video.getCurrentPosition();
            return ended;
        });
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, video.getCurrentPlayState());
        return last[0];
    }

    @Test
    public void skipsTheIntroAndOutroSetInThePanelOnEveryOpening() {
        NewPlayActivity first = open(IjkNewPlayActivity.class, 201, 0);
        first.findViewById(R.id.btn_play_settings).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        ((SwitchCompat) panel.findViewById(cn.calsavel.av.R.id.switch_skip_all)).setChecked(true);
        panel.findViewById(cn.calsavel.av.R.id.rb_mode_manual).performClick();
        ((SeekBar) panel.findViewById(cn.calsavel.av.R.id.seekbar_head)).setProgress(1);
        ((SeekBar) panel.findViewById(cn.calsavel.av.R.id.seekbar_tail)).setProgress(1);
        panel.findViewById(cn.calsavel.av.R.id.opt_timer_one).performClick();
        panel.dismiss();
        assertTrue(playToTheEnd(first, true) < 2500);

        // the saved settings, the screen opened afresh by link
        for (int opening = 0; opening < 6; opening++) {
            assertTrue(playToTheEnd(open(IjkNewPlayActivity.class, 201, 0), false) < 2500);
        }
    }

    @Test
    public void aTappedRowPlaysItsEpisode() {
        NewPlayActivity activity = open(NewPlayActivity.class, 101, 5003);
        TestSupport.runUntil("episode 3 playing", () -> activity.videoView.getCurrentPosition() > 0);

        RecyclerView list = activity.findViewById(R.id.rv_video_detail);
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // 第1集; row 0 is the header
        assertEquals(0, activity.videoView.getCurrentPosition());
        TestSupport.runUntil("episode 1 playing", () -> activity.videoView.getCurrentPosition() > 0);
        assertEquals(0, activity.urlIndex);
        VideoDetailFragment detail = (VideoDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_video_detail);
        assertEquals("https://source.invalid/101/1.html", detail.requireArguments().getString("url"));
    }
}
