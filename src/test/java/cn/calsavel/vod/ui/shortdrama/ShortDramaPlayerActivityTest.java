/*
 * The short-drama player screen started through ShortDramaPlayerActivity.start as its callers
 * start it, against the backend stand-in (drama 101: 36 episodes, 1-3 free, 4 VIP with a 90 s
 * trial, 6-36 coins; 103: 8 free; 104: VIP with a 2 s trial) and the real player on the
 * placeholder video (3 s). One test a job: start, detail, play and history;
 * tap to pause; the unlock sheet for a
 * locked episode and the unlocked one playing; an episode unlocked in the episode list playing
 * without a second sheet; the trial bubble and its end; auto-advance and the
 * "after this episode" sleep; speed and clean screen; the episode drawer's jump and the every-5th
 * fullscreen ad, then the picked episode; favourite with rollback; comments, like and share; full
 * screen keeping the episode picked there; a failed detail load.
 */
package cn.calsavel.vod.ui.shortdrama;

import static cn.calsavel.vod.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.dueeeke.videoplayer.player.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;


import app.auth.PlayCache;
import app.auth.PlaybackConfig;
import app.auth.ShortDramaIdStore;
import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import media.TestCodecs;
import org.litepal.LitePal;
import stubserver.AuthRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortDramaPlayerActivityTest {
    /**
     * Started and reset in setUp and kept for counting requests and arranging failures in tests.
     */
    private StubServer server;
    /**
     * Null until open runs, and replaced when a test opens a second screen.
     */
    private ActivityController<ShortDramaPlayerActivity> screen;
    private ShortDramaPlayerActivity activity;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        TestCodecs.install();
        // Both are set up before any screen starts, because the screen and the player setting read
        // from the application.
        Utils.init(RuntimeEnvironment.getApplication());
        PlaybackConfig.refresh(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Skipped when a test failed before open. When a test opened a screen twice, only the last
        // one is torn down here, since the first is destroyed inside the test.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Starts the screen as the feed does and runs until the page for episode number {@code no} plays. */
    private void open(long contentId, int total, long episodeId) {
        // Starting from the application context means the intent must carry NEW_TASK, which the
        // next lines check before building the screen from that same intent. The title "短剧" + id
        // reappears in the history row.
        ShortDramaPlayerActivity.start(RuntimeEnvironment.getApplication(), contentId, "短剧" + contentId,
                "/media/drama/cover.png", total, episodeId, "");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        screen = Robolectric.buildActivity(ShortDramaPlayerActivity.class, intent).setup();
        activity = screen.get();
        // Returns once the detail loading bar is gone, whether the load succeeded or not.
        runUntil("detail", () -> activity.findViewById(R.id.pb_detail_loading).getVisibility() == View.GONE);
    }

    /**
     * Searches depth-first, children in order, and returns the first match or null. Searching from
     * the decor view finds the player or controller both in the page and after full screen moves
     * them.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private VideoView<?> player() {
        return find(activity.getWindow().getDecorView(), VideoView.class);
    }

    /**
     * Returns the zero-based episode index, because one page holds one episode (episode 2 opens as
     * page 1). It returns -1 while no page is fully visible.
     */
    private int page() {
        RecyclerView pager = activity.findViewById(R.id.rv_episodes_pager);
        return ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private View pageView() {
        RecyclerView pager = activity.findViewById(R.id.rv_episodes_pager);
        return pager.getLayoutManager().findViewByPosition(page());
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.tv_header_episode_title)).getText().toString();
    }

    /** Opens the episode drawer from the page's 选集 bar and waits for its list. */
    private EpisodeListDialog openDrawer() {
        pageView().findViewById(R.id.ll_bottom_episode_selector).performClick();
        EpisodeListDialog drawer = (EpisodeListDialog) ShadowDialog.getLatestDialog();
        // The cast assumes the selector bar opened an EpisodeListDialog as the newest dialog. The
        // wait ends when its own loading bar hides.
        runUntil("drawer", () -> drawer.loadingBar.getVisibility() == View.GONE);
        return drawer;
    }

    private void playing(String title) {
        // The player is looked up again on every poll because it may not exist yet, or may have
        // moved, when polling starts.
        runUntil(title + " playing", () -> title.equals(header()) && player() != null && player().isPlaying());
    }

    @Test
    public void startLoadsTheDramaPlaysTheGivenEpisodeAndRecordsHistory() {
        TestSupport.loginDemo();
        open(101, 36, 10102);
        playing("第2集");

        // Episode id 10102 opens on its own page, 1. The favourite count of 1280 comes from the
        // favourite request, and each request being made exactly once shows that opening loaded
        // nothing twice.
        assertEquals(1, page());
        assertEquals("选集 · 第2集/全36集",
                ((TextView) pageView().findViewById(R.id.tv_bottom_episode_info)).getText().toString());
        assertEquals("1280", ((TextView) pageView().findViewById(R.id.tv_favorite_count)).getText().toString());
        assertEquals(1, server.requests("GET", "/short-drama/101").size());
        assertEquals(1, server.requests("GET", "/content/movie/101/favorite").size());
        // History keeps one row per drama, holding the name, the episode label and index 1, which
        // is episode 2 counted from zero.
        try (Cursor row = LitePal.getDatabase().rawQuery(
                "SELECT vodName, vodSelectedWorks, urlIndex FROM playscorebean WHERE vodId = ?", new String[]{"101"})) {
            assertTrue(row.moveToFirst());
            assertEquals("短剧101 第2集 1", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
            assertEquals(1, row.getCount());
        }
        assertTrue(ShortDramaIdStore.containsId(101));
        assertEquals("短剧101", PlayCache.getInstance().getVod(101).title());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.AddPlayScore".equals(i.getAction())));

        // Pausing the screen must stop the player and send a progress PUT, so the test waits for
        // that request.
        screen.pause();
        assertFalse(player().isPlaying());
        runUntil("progress reported", () -> !server.requests("PUT", "play-progress").isEmpty());
    }

    @Test
    public void lockedEpisodeOpensTheUnlockSheetAndTheUnlockedEpisodePlays() {
        // The demo user gets 12 coins before logging in, so the coin-locked episode 6 can be
        // unlocked from the sheet.
        server.area(AuthRoutes.class).user("demo").addProperty("coins", 12);
        TestSupport.loginDemo();
        open(101, 36, 10106);
        runUntil("unlock sheet", () -> ShadowDialog.getLatestDialog() instanceof UnlockDialog);
        // While the sheet is up, the locked episode must not play.
        assertFalse(player().isPlaying());

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_unlock).performClick();
        playing("第6集");
        assertEquals(5, page());
        // Exactly one unlock POST, followed by episode 6 playing on page 5.
        assertEquals(1, server.requests("POST", "/short-drama/101/episodes/10106/unlock").size());
    }

    @Test
    public void anEpisodeUnlockedInTheListPlaysWithoutASecondSheet() {
        TestSupport.loginDemo();
        open(101, 36, 10101);
        playing("第1集");
        // Position 4 in the drawer list is episode 5. Its sheet's confirm leads to a rewarded ad
        // dialog, and once that closes episode 5 plays.
        openDrawer().episodeRecycler.findViewHolderForAdapterPosition(4).itemView.performClick();
        UnlockDialog sheet = (UnlockDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_confirm_unlock).performClick();
        runUntil("rewarded ad", () -> ShadowDialog.getLatestDialog() != sheet);
        TestSupport.closeRewardedAd();
        playing("第5集");
        // Counting every dialog shown so far proves that the unlocked episode did not open a
        // second unlock sheet.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UnlockDialog).count());
    }

    @Test
    public void trialBubbleCountsDownInMinutesAndTheTrialEndOpensTheUnlockSheet() {
        // No login: episode 4 plays as a 90 s trial. The pattern allows 01:30 to 01:28 because a
        // second or two may pass before the check.
        open(101, 36, 10104);
        playing("第4集");
        TextView bubble = pageView().findViewById(R.id.tv_trial_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertTrue(bubble.getText().toString(), bubble.getText().toString().matches("试看剩余 01:(30|29|28)"));
        // The first screen is destroyed before a second one opens, so only one player is alive.
        screen.pause().stop().destroy();

        open(104, 6, 10401);
        // Drama 104's 2 s trial ends and the sheet opens while still on episode 1, with the player
        // stopped.
        runUntil("trial end", () -> ShadowDialog.getLatestDialog() instanceof UnlockDialog);
        assertFalse(player().isPlaying());
        assertEquals("第1集", header());
    }

    @Test
    public void completionAdvancesAndTheAfterThisEpisodeSleepStopsThere() {
        open(103, 8, 10301);
        playing("第1集");
        // Drama 103 is all free, so the end of episode 1 moves straight to episode 2 with the
        // auto-play toast.
        runUntil("next episode", () -> "第2集".equals(header()) && player().isPlaying());
        assertEquals("正在为您自动播放下一集", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_player_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.ll_more_sleep_timer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 4 of the sleep list is the choice the toast below calls stopping after this
        // episode. The call passes the view, position and id.
        choices.performItemClick(choices.getChildAt(4), 4, 4);
        runUntil("sleep after the episode", () -> "本集已播完，定时休眠已生效".equals(ShadowToast.getTextOfLatestToast()));
        // The timer stops at the end of episode 2 instead of advancing to episode 3.
        assertEquals("第2集", header());
        assertFalse(player().isPlaying());
    }

    @Test
    public void tapSpeedAndCleanScreenApplyToThePlayerAndPage() {
        open(103, 8, 10301);
        playing("第1集");
        // Tapping the page toggles playback, first pausing and then resuming.
        pageView().performClick();
        assertFalse(player().isPlaying());
        pageView().performClick();
        playing("第1集");
        activity.findViewById(R.id.ll_speed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView speeds = ShadowDialog.getLatestDialog().findViewById(R.id.rv_speed_list);
        // The third row of the speed list must give 1.5x both on the player and in the label.
        speeds.getChildAt(2).performClick();
        assertEquals("1.5X", ((TextView) activity.findViewById(R.id.tv_speed_text)).getText().toString());
        assertEquals(1.5f, player().getSpeed(), 0.001f);

        activity.findViewById(R.id.iv_player_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_more_clean_screen).performClick();
        // Clean screen hides the top bar and the page's action bar, and the info toggle brings the
        // top bar back.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_top_bar).getVisibility());
        assertEquals(View.GONE, pageView().findViewById(R.id.ll_right_action_bar).getVisibility());
        pageView().findViewById(R.id.iv_info_toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_top_bar).getVisibility());
    }

    @Test
    public void episodeDrawerJumpsAndEveryFifthPageShowsTheFullscreenAd() {
        open(103, 8, 10301);
        playing("第1集");
        // Each pass opens the drawer and picks episode no, waiting for the header except on the
        // fifth, because that jump is the one that brings up the fullscreen ad.
        for (int no = 2; no <= 5; no++) {
            openDrawer().episodeRecycler.findViewHolderForAdapterPosition(no - 1).itemView.performClick();
            String title = "第" + no + "集";
            if (no < 5) {
                runUntil(title, () -> title.equals(header()));
            }
        }
        runUntil("fullscreen ad", () -> !(ShadowDialog.getLatestDialog() instanceof EpisodeListDialog));
        assertFalse(ShadowDialog.getLatestDialog() instanceof EpisodeListDialog);
        // Under the ad the pager already sits at position 4, episode 5's page, while the header
        // still names episode 4.
        assertEquals("第4集", header());
        assertEquals(4, page());
        // Episode 4 stops under the ad (else it ends there and advances); 5 plays once it is over.
        playing("第5集");
        assertEquals(4, page());
    }

    @Test
    public void favouriteGoesToTheServerAndRollsBackWhenItFails() {
        TestSupport.loginDemo();
        open(101, 36, 10101);
        playing("第1集");
        // Logged in, a favourite POST raises the server's count from 1280 to 1281.
        pageView().findViewById(R.id.ll_action_favorite).performClick();
        runUntil("favourited", () -> !server.requests("POST", "/content/movie/101/favorite").isEmpty());
        assertEquals("1281", ((TextView) pageView().findViewById(R.id.tv_favorite_count)).getText().toString());

        // Only the next DELETE fails, so the unfavourite is refused once. After the failure toast,
        // both the count and the filled star are back to the favourited state.
        server.failNext("DELETE", "/content/movie/101/favorite");
        pageView().findViewById(R.id.ll_action_favorite).performClick();
        runUntil("rollback", () -> "操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1281", ((TextView) pageView().findViewById(R.id.tv_favorite_count)).getText().toString());
        assertEquals(R.drawable.ic_short_drama_star_filled, shadowOf(
                ((ImageView) pageView().findViewById(R.id.iv_action_favorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentsLikeAndShare() {
        open(101, 36, 10101);
        playing("第1集");
        pageView().findViewById(R.id.ll_action_comment).performClick();
        // The comment action opens a CommentSheetDialog, which is dismissed before the next
        // checks.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommentSheetDialog);
        ShadowDialog.getLatestDialog().dismiss();

        pageView().findViewById(R.id.ll_action_like).performClick();
        assertEquals(R.drawable.ic_short_drama_like_filled, shadowOf(
                ((ImageView) pageView().findViewById(R.id.iv_action_like)).getDrawable()).getCreatedFromResId());
        // The like fills its icon locally, and no POST matching "like" reaches the server.
        assertTrue(server.requests("POST", "like").isEmpty());

        pageView().findViewById(R.id.ll_action_share).performClick();
        // Sharing starts a chooser intent; the loop waits until one has been started.
        runUntil("chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anEpisodePickedInFullScreenKeepsPlayingAfterExit() {
        open(103, 8, 10301);
        playing("第1集");
        // The landscape controller is found anywhere under the decor view, since full screen moves
        // the player there.
        pageView().findViewById(R.id.btn_fullscreen_watch).performClick();
        ShortDramaLandscapeController controller =
                find(activity.getWindow().getDecorView(), ShortDramaLandscapeController.class);
        assertNotNull(controller);
        assertTrue(player().isFullScreen());
        controller.findViewById(R.id.tv_landscape_episodes).performClick();
        // The grid is polled until position 2, episode 3, has a view holder, then that cell is
        // clicked.
        runUntil("grid", () -> ((RecyclerView) controller.findViewById(R.id.rv_landscape_episodes))
                .findViewHolderForAdapterPosition(2) != null);
        ((RecyclerView) controller.findViewById(R.id.rv_landscape_episodes))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        // Episode 3 must play past 1 s before the exit, so a restart from zero after exit would
        // show in the position check.
        runUntil("episode 3 past 1 s", () -> player().isPlaying() && player().getCurrentPosition() > 1000);
        long before = player().getCurrentPosition();

        // Back is pressed repeatedly, with an idle after each press, until full screen ends,
        // because a press may first close a drawer.
        while (player().isFullScreen()) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        runUntil("page 3", () -> "第3集".equals(header()));
        assertEquals(2, page());
        // After exit the page is 2, the header reads episode 3 and the position has not gone back.
        assertTrue(player().getCurrentPosition() >= before);
    }

    @Test
    public void failedDetailLoadSaysSo() {
        // Only the detail request fails, and the screen must report it with a toast.
        server.failNext("GET", "/short-drama/101");
        open(101, 36, 10101);
        runUntil("toast", () -> "加载短剧分集失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
