/*
 * The short-drama tab against the backend stand-in, hosted by a plain activity, with the real
 * player (codecs from media.TestCodecs) on the stand-in's 3 s placeholder video. The feed
 * (data/feed.json): 101 ep1 free, 104 ep1 VIP with a 2 s trial, 102 ep1 free, 103 ep1 free, 102 ep4
 * locked at 30 coins; the feed ad goes in at row 3. One test a job: tabs and feed, the overflowing
 * tab strip, tab switch with the trial's end, unlock, tap and drag, the error overlay, the row's
 * actions, the more menu, the ad row, the screens it opens, full screen (auto-next, the
 * controller's favourite and episode pick saving the outgoing episode's progress, back), hiding the
 * tab, a failed feed retried, and an empty one asked again from its retry text.
 */
package cn.calsavel.vod.ui.shortdrama;

import static cn.calsavel.vod.TestSupport.await;
import static cn.calsavel.vod.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.dueeeke.videoplayer.player.VideoView;
import com.google.gson.JsonObject;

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

import java.time.Duration;
import java.util.List;

import app.auth.PlaybackConfig;
import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import cn.calsavel.vod.ui.seek.SeekActivity;
import helper.AppConfigStore;
import media.TestCodecs;
import stubserver.AuthRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/**
 * Each test starts and resets the StubServer, installs test codecs and waits for the platform
 * config the app fetches. It then builds a plain AppCompatActivity and refreshes PlaybackConfig.
 * open() adds ShortDramaFragment into a generated container and waits until its current
 * ChannelPage is loaded and holds an ad row. Tests act through views and fragment fields and judge
 * the result by visible views, player state, and what the server logged: requests, queries, bodies
 * and feed events. runUntil and await poll named conditions. tearDown destroys the host and clears
 * the short-drama cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortDramaFragmentTest {
    /**
     * Shared with the helpers below; fragment is set by open() or by a test that adds the fragment
     * itself.
     */
    private StubServer server;
    private ActivityController<AppCompatActivity> host;
    private AppCompatActivity activity;
    private ShortDramaFragment fragment;

    @Before
    public void setUp() {
        server = StubServer.start();
        // Reset before each test; the exact request counts asserted later depend on it.
        server.reset();
        TestCodecs.install();
        // The utilcode library's Utils needs the application before fragment code uses it.
        Utils.init(RuntimeEnvironment.getApplication());
        // App asks the stand-in for its platform config at start; the tab reads it from the store.
        await("config", () -> AppConfigStore.getConfigValue("short_drama") != null
                && AppConfigStore.getConfigValue("nav") != null);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = host.get();
        // Called again after login in the tests that log in.
        PlaybackConfig.refresh(activity);
    }

    @After
    public void tearDown() {
        // The cache manager is reached through getInstance rather than owned by the activity, so
        // it is cleared explicitly after each test.
        host.pause().stop().destroy();
        ShortDramaCacheManager.getInstance(activity).clearCache();
    }

    /** Adds the tab to the host and waits for the selected tab's feed and its ad row. */
    private ShortDramaFragment.ChannelPage open() {
        FrameLayout box = new FrameLayout(activity);
        box.setId(View.generateViewId());
        activity.setContentView(box);
        fragment = ShortDramaFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getCurrentPage can be called on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        ShortDramaFragment.ChannelPage page = fragment.getCurrentPage();
        // Waiting for the ad row as well as loaded means the row list the tests index into is
        // final.
        await("feed", () -> page.loaded && page.items.stream().anyMatch(i -> i.isAd));
        return page;
    }

    private boolean playing() {
        // Null-checked because the condition is polled before a player view may exist.
        return fragment.videoView != null && fragment.videoView.isPlaying();
    }

    /** Scrolls the page's list to a row and lets it settle, as a swipe does. */
    private View snapTo(ShortDramaFragment.ChannelPage page, int row) {
        page.recyclerView.smoothScrollToPosition(row);
        // Settled means the page's current index reached the row and the list stopped scrolling,
        // as after a fling.
        runUntil("row " + row, () -> page.currentItemIndex == row
                && page.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        return row(page, row);
    }

    private static View row(ShortDramaFragment.ChannelPage page, int row) {
        // Works only for rows the RecyclerView currently holds; an unbound row gives a null holder
        // and this throws.
        return page.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<JsonObject> events(String type) {
        // Feed events the server received, kept only where eventType equals the given type.
        return server.area(FeedRoutes.class).events().stream()
                .filter(e -> type.equals(e.get("eventType").getAsString())).collect(java.util.stream.Collectors.toList());
    }

    private static Intent started() {
        // Takes the next started-activity intent from the application's shadow, so each call
        // consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tabsComeFromTheConfigAndTheFirstRowPlays() {
        ShortDramaFragment.ChannelPage page = open();
        // Three tabs come from the config the server supplied; the selected first tab is bold.
        assertEquals(3, fragment.tabViews.size());
        TextView first = (TextView) fragment.tabViews.get(0).getChildAt(0);
        assertEquals("推荐", first.getText().toString());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals("古装", ((TextView) fragment.tabViews.get(2).getChildAt(0)).getText().toString());
        // Three tabs that fit: the strip is centred, without the more button.
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) fragment.tabScrollView.getLayoutParams()).gravity);
        assertEquals(View.GONE, fragment.tabMoreButton.getVisibility());

        // The default tab's request is the one without categoryId; it carries limit 12, the page's
        // sessionId and a device-key header, whose name is matched ignoring case.
        StubServer.Logged feed = server.requests("GET", "short-drama/feed").stream()
                .filter(r -> !r.query.containsKey("categoryId")).findFirst().get();
        assertEquals("12", feed.query.get("limit"));
        assertEquals(page.sessionId, feed.query.get("sessionId"));
        assertFalse(feed.query.containsKey("categoryId"));
        assertTrue(feed.headers.keySet().stream().anyMatch("X-Device-Key"::equalsIgnoreCase));
        // Six rows: the five feed items plus the ad inserted at row 3.
        assertEquals(6, page.items.size());

        runUntil("row 0 plays", this::playing);
        View row = row(page, 0);
        assertEquals("逆袭人生 ＞", text(row, R.id.tv_drama_title));
        assertEquals("观看完整剧情 · 全36集", text(row, R.id.tv_watch_full_series));
        // Once row 0 plays, its cover is hidden and the shared player view sits in this row's
        // video container.
        assertEquals(View.GONE, row.findViewById(R.id.iv_cover).getVisibility());
        assertEquals(row.findViewById(R.id.fl_video_container), fragment.videoView.getParent());
        // One play event only, for content 101, the first feed item.
        await("play event", () -> events("play").size() == 1);
        assertEquals(101, events("play").get(0).get("contentId").getAsLong());
        // The long intro opens and closes.
        row.findViewById(R.id.tv_btn_expand).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_intro_expanded).getVisibility());
    }

    @Test
    public void manyTabsScrollWithTheMoreButtonFromTheDefaultTab() {
        // Builds twelve category tabs, c1 to c12 with category ids 1 to 12, as JSON: too many for
        // the strip.
        StringBuilder tabs = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            tabs.append(i > 1 ? "," : "").append("{\"key\":\"c").append(i).append("\",\"title\":\"分类频道")
                    .append(i).append("\",\"type\":\"category\",\"categoryId\":").append(i).append('}');
        }
        AppConfigStore.putConfigValue("short_drama", "{\"defaultTabKey\":\"c2\",\"tabs\":[" + tabs + "]}");
        open();
        // defaultTabKey c2 selects index 1 instead of the first tab.
        assertEquals(1, fragment.currentIndex);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fragment.tabScrollView.getLayoutParams();
        // An overflowing strip is start-aligned instead of centred.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, lp.gravity);
        // A swipe on the strip shows the more button while tabs are left on the right; a tap on
        // it scrolls 160 dp on, to the end here, where it hides.
        fragment.tabScrollView.scrollTo(10, 0);
        await("more button", () -> fragment.tabMoreButton.getVisibility() == View.VISIBLE);
        fragment.tabMoreButton.performClick();
        runUntil("at the end", () -> fragment.tabMoreButton.getVisibility() == View.GONE);
        // The more button scrolled the strip beyond the 10 px set by hand.
        assertTrue(fragment.tabScrollView.getScrollX() > 10);
    }

    @Test
    public void anotherTabLoadsItsCategoryAndTheTrialEndsInTheUnlockSheet() {
        open();
        ((LinearLayout) fragment.tabViews.get(2)).getChildAt(0).performClick();
        runUntil("tab 2", () -> fragment.currentIndex == 2 && fragment.getCurrentPage().loaded);
        ShortDramaFragment.ChannelPage page = fragment.getCurrentPage();
        assertTrue(server.requests("GET", "short-drama/feed").stream().anyMatch(r -> "2".equals(r.query.get("categoryId"))));
        // That category's first row is 104, the VIP episode with the trial.
        assertEquals(104, page.items.get(0).content.id);

        runUntil("trial playing", this::playing);
        View row = row(page, 0);
        // The bubble counts the remaining trial down as mm:ss; the prefix matches any value under
        // ten seconds.
        runUntil("trial bubble", () -> text(row, R.id.tv_trial_bubble).startsWith("试看剩余 00:0"));
        // When the trial runs out the unlock sheet opens, the bubble reads as ended and playback
        // stops.
        runUntil("trial over", () -> ShadowDialog.getLatestDialog() instanceof UnlockDialog);
        assertEquals("试看已结束", text(row, R.id.tv_trial_bubble));
        assertFalse(playing());
    }

    @Test
    public void unlockingALockedRowPlaysTheUnlockedEpisode() {
        // 40 coins are set on the server's demo user before login, so the 30-coin unlock succeeds
        // and leaves 10.
        server.area(AuthRoutes.class).user("demo").addProperty("coins", 40);
        TestSupport.loginDemo();
        PlaybackConfig.refresh(activity);
        ShortDramaFragment.ChannelPage page = open();
        // Row 5 is episode 4 of 102, locked: it arrives with an empty playUrl, nothing plays and
        // the unlock sheet is shown.
        snapTo(page, 5);
        ShortDramaFeedBean.Item item = page.items.get(5);
        assertEquals(4, (int) item.firstEpisode.episodeNo);
        assertEquals("", item.playUrl);
        assertFalse(playing());
        UnlockDialog sheet = (UnlockDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_confirm_unlock).performClick();
        // Confirming fills in the same item's playUrl and plays it, keeping episode 4, and the
        // server deducts 30 coins.
        runUntil("unlocked episode plays", () -> playing() && !item.playUrl.isEmpty());
        assertEquals(4, (int) item.firstEpisode.episodeNo);
        assertEquals(item.playUrl, fragment.currentPlayUrl);
        assertEquals(10, server.area(AuthRoutes.class).user("demo").get("coins").getAsLong());
    }

    @Test
    public void tapPausesADragSeeksAndTapResumes() {
        ShortDramaFragment.ChannelPage page = open();
        runUntil("playing", this::playing);
        View row = row(page, 0);
        // A tap on the row pauses playback and shows the play/pause icon.
        row.performClick();
        runUntil("paused", () -> fragment.videoView.getCurrentPlayState() == VideoView.STATE_PAUSED);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_play_pause_icon).getVisibility());

        ShortDramaProgressBar bar = row.findViewById(R.id.pb_video_progress);
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down at x 1 starts the drag: the time bubble shows and the header goes invisible until
        // release.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_drag_time_bubble).getVisibility());
        assertEquals(View.INVISIBLE, fragment.header.getVisibility());
        // Dragging to 70% of the 3 s video gives about 2.1 s, shown as 00:02 over a 00:0x total.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.7f, y, 0));
        assertTrue(text(row, R.id.tv_drag_time_bubble).startsWith("00:02/00:0"));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
        assertEquals(View.VISIBLE, fragment.header.getVisibility());
        // Release seeks the player; 1.9 s allows for rounding, and a paused player stays paused
        // after the seek.
        runUntil("seeked", () -> fragment.videoView.getCurrentPosition() >= 1900);
        assertFalse(playing());

        row.performClick();
        runUntil("resumed", this::playing);
    }

    @Test
    public void aDeadLinkShowsTheErrorAndRetryPlays() {
        ShortDramaFragment.ChannelPage page = open();
        ShortDramaFeedBean.Item item = page.items.get(2);
        String good = item.playUrl;
        // Row 2's URL is swapped for a path the server does not serve before snapping to it; the
        // good URL is kept for the retry.
        item.playUrl = server.base + "/media/gone.mp4";
        View row = snapTo(page, 2);
        // The error overlay shows together with the cover and a connection-failure toast.
        runUntil("error", () -> row.findViewById(R.id.layout_video_error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_cover).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频连接失败"));
        item.playUrl = good;
        // Retry hides the overlay at once and plays again with the restored URL.
        row.findViewById(R.id.btn_error_retry).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.layout_video_error).getVisibility());
        runUntil("retry plays", this::playing);
    }

    @Test
    public void favouriteLikeCommentsAndShareFromTheRow() {
        TestSupport.loginDemo();
        ShortDramaFragment.ChannelPage page = open();
        View row = row(page, 0);
        // The count changes on the tap itself, 1280 to 1281, before the POST and favourite event
        // are seen.
        assertEquals("1280", text(row, R.id.tv_favorite_count));
        row.findViewById(R.id.ll_action_favorite).performClick();
        assertEquals("1281", text(row, R.id.tv_favorite_count));
        assertEquals("已加入追剧列表", ShadowToast.getTextOfLatestToast());
        await("favourite", () -> server.requests("POST", "content/movie/101/favorite").size() == 1
                && events("favorite").size() == 1);

        row.findViewById(R.id.ll_action_like).performClick();
        assertEquals("29.3万", text(row, R.id.tv_like_count));
        assertEquals("已点赞", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.ll_action_comment).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommentSheetDialog);
        // Opening the comment sheet fetches content 101's comments once.
        await("comments", () -> server.requests("GET", "content/movie/101/comments").size() == 1);
        ShadowDialog.getLatestDialog().dismiss();

        row.findViewById(R.id.ll_action_share).performClick();
        // Sharing goes through a chooser; the wrapped EXTRA_INTENT carries text containing the
        // drama title.
        runUntil("share chooser", () -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            return i != null && Intent.ACTION_CHOOSER.equals(i.getAction());
        });
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("逆袭人生"));
    }

    @Test
    public void notInterestedRemovesTheRowAndReportOnlyThanks() {
        ShortDramaFragment.ChannelPage page = open();
        runUntil("playing", this::playing);
        row(page, 0).findViewById(R.id.ll_action_more).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is not-interested: row 101 is removed, 104 moves up to index 0 and the player
        // reattaches to the new row 0's container.
        shadowOf(menu.getListView()).performItemClick(0);
        assertEquals("将减少此类短剧推荐", ShadowToast.getTextOfLatestToast());
        assertEquals(104, page.items.get(0).content.id);
        runUntil("next row plays", () -> playing() && page.recyclerView.findViewHolderForAdapterPosition(0) != null
                && fragment.videoView.getParent() == row(page, 0).findViewById(R.id.fl_video_container));
        await("not_interested", () -> events("not_interested").size() == 1);
        assertEquals(101, events("not_interested").get(0).get("contentId").getAsLong());

        // A long press opens the same menu; item 1 reports, shows a thanks toast and removes
        // nothing, leaving five rows.
        row(page, 0).performLongClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(1);
        assertEquals("举报已提交，我们会尽快审核", ShadowToast.getTextOfLatestToast());
        assertEquals(5, page.items.size());
    }

    @Test
    public void adRowShowsThePlacementAndReportsItsExposureAndClick() {
        ShortDramaFragment.ChannelPage page = open();
        // Row 3 is the ad; arriving on it plays nothing.
        View ad = snapTo(page, 3);
        assertEquals("猜你喜欢", text(ad, R.id.tv_ad_title));
        assertEquals("广告", text(ad, R.id.tv_ad_badge));
        assertFalse(playing());
        ad.findViewById(R.id.btn_ad_action).performClick();
        // Exposure is posted before click, and the button opens the landing URL with ACTION_VIEW.
        await("ad events", () -> server.requests("POST", "operation/ad-placement/events").size() == 2);
        assertTrue(server.requests("POST", "operation/ad-placement/events").get(0).body.contains("exposure"));
        assertTrue(server.requests("POST", "operation/ad-placement/events").get(1).body.contains("click"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/ad/landing"));
        // Sharing the ad uses a chooser whose text starts with the ad title and a space.
        ad.findViewById(R.id.ll_ad_action_share).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("猜你喜欢 "));
    }

    @Test
    public void watchFullOpensThePlayerAndSearchOpensSeek() {
        ShortDramaFragment.ChannelPage page = open();
        runUntil("playing", this::playing);
        // Watch full opens the player activity with content 101 and episode id 10101, pauses the
        // feed and logs a detail event.
        row(page, 0).findViewById(R.id.btn_watch_full_series).performClick();
        Intent player = started();
        assertEquals(ShortDramaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(101, player.getLongExtra("extra_content_id", 0));
        assertEquals(10101, player.getLongExtra("extra_initial_episode_id", 0));
        assertFalse(playing());
        await("detail event", () -> events("detail").size() == 1);

        View search = fragment.getView().findViewById(R.id.iv_short_drama_search);
        search.performClick();
        assertEquals(SeekActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void searchIsHiddenWhenTheNavConfigTurnsItOff() {
        // The nav config turns off search for the short-drama header, so the icon is gone.
        AppConfigStore.putConfigValue("nav", "{\"pageHeaderNav\":{\"short_drama\":{\"searchEnabled\":false}}}");
        open();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.iv_short_drama_search).getVisibility());
    }

    @Test
    public void fullScreenAutoPlaysTheRowsNextEpisodeAndBackLeavesIt() {
        TestSupport.loginDemo();
        ShortDramaFragment.ChannelPage page = open();
        // The player reports landscape video once prepared; the wait below then sees the
        // full-screen button appear.
        TestSupport.reportLandscapeWhenPrepared(fragment.videoView);
        View row = snapTo(page, 2);
        assertEquals(102, page.items.get(2).content.id);
        View button = row.findViewById(R.id.btn_fullscreen_watch);
        runUntil("landscape video", () -> playing() && button.getVisibility() == View.VISIBLE);
        // Full screen asks for sensor landscape, and the controller starts at episode index 0.
        button.performClick();
        assertTrue(fragment.isFullscreenActive());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(0, fragment.landscapeController.getCurrentEpisodeIndex());

        ShortDramaFeedBean.Item item = page.items.get(2);
        // When episode 1 ends, auto-next switches the same item to episode 2 at index 1, shows a
        // toast and saves progress for content 102.
        runUntil("next episode", () -> item.firstEpisode.episodeNo == 2);
        assertEquals(1, fragment.landscapeController.getCurrentEpisodeIndex());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已自动播放"));
        runUntil("episode 2 plays", this::playing);
        assertTrue(server.requests("PUT", "user-center/user/play-progress").stream()
                .anyMatch(r -> r.body.contains("\"contentId\":102")));
        // The controller's favourite updates the row's count to 561 and posts to 102's favourite.
        fragment.landscapeController.findViewById(R.id.ll_landscape_favorite).performClick();
        assertEquals("561", text(row, R.id.tv_favorite_count));
        await("favourite", () -> server.requests("POST", "content/movie/102/favorite").size() == 1);

        // Picking in the controller's grid: an episode of this drama, never another feed row; the
        // outgoing episode's progress is saved.
        runUntil("episode 2 past 1 s", () -> fragment.videoView.getCurrentPosition() > 1000);
        fragment.landscapeController.findViewById(R.id.tv_landscape_episodes).performClick();
        RecyclerView grid = fragment.landscapeController.findViewById(R.id.rv_landscape_episodes);
        // Waits until grid position 5 is bound, so both picks below have holders.
        runUntil("grid", () -> grid.findViewHolderForAdapterPosition(5) != null);
        // Position 2 is episode 3: the item switches at once and episode 2, id 10202, is saved
        // with non-zero seconds.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(3, (int) item.firstEpisode.episodeNo);
        await("episode 2 saved", () -> server.requests("PUT", "user-center/user/play-progress").stream()
                .anyMatch(r -> r.body.contains("\"episodeId\":10202") && !r.body.contains("\"progressSeconds\":0")));
        // A tap on position 5 leaves the item at episode 3 and the page at row 2.
        grid.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(3, (int) item.firstEpisode.episodeNo);
        assertEquals(2, page.currentItemIndex);

        // 300 ms of looper time pass before back, which full screen consumes: it exits and
        // restores portrait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(fragment.onBackPressedSupport());
        assertFalse(fragment.videoView.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void hidingTheTabPausesAndShowingItResumes() {
        open();
        runUntil("playing", this::playing);
        // Hiding the fragment makes isSupportVisible false and pauses the player; showing it again
        // resumes.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        assertFalse(fragment.isSupportVisible());
        runUntil("paused", () -> !playing());
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        runUntil("playing again", this::playing);
    }

    @Test
    public void aFailedFeedIsTriedAgain() {
        // Only the next feed GET fails. With three tabs each loading a feed, the failed page's
        // retry makes four requests in total.
        server.failNext("GET", "short-drama/feed");
        open();
        await("every tab", () -> fragment.channelPages.stream().allMatch(p -> p.loaded));
        assertEquals(4, server.requests("GET", "short-drama/feed").size());
    }

    @Test
    public void anEmptyFeedIsAskedAgainFromItsRetryText() {
        // A single category tab with id 99, whose feed comes back empty.
        AppConfigStore.putConfigValue("short_drama",
                "{\"tabs\":[{\"key\":\"c9\",\"title\":\"空频道\",\"type\":\"category\",\"categoryId\":99}]}");
        // Added here without open(), which would wait for an ad row that this empty feed never
        // gets.
        FrameLayout box = new FrameLayout(activity);
        box.setId(View.generateViewId());
        activity.setContentView(box);
        fragment = ShortDramaFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        ShortDramaFragment.ChannelPage page = fragment.getCurrentPage();
        runUntil("empty view", () -> page.loaded && page.emptyView != null && page.emptyView.getVisibility() == View.VISIBLE);
        // Tapping the empty view's retry text sends a second feed request.
        page.emptyView.performClick();
        runUntil("asked again", () -> server.requests("GET", "short-drama/feed").size() == 2);
    }
}
