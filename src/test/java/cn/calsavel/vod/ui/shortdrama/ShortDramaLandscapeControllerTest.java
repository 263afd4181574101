/*
 * The landscape full-screen controller as its hosts use it: attached to the player's VideoView in a
 * plain activity, taken full screen, with the real player (media.PlayerFactories, codecs from
 * media.TestCodecs) playing the stand-in's placeholder video, and a host callback that records
 * what it is handed. One test a job: auto-hide, play/pause, seeking, the 2x boost (not on a
 * button), brightness and volume swipes, lock, back, like/favourite, the status row and the drawers.
 */
package cn.calsavel.vod.ui.shortdrama;

import static cn.calsavel.vod.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dueeeke.videoplayer.player.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import media.PlayerFactories;
import media.TestCodecs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ShortDramaLandscapeControllerTest {
    /**
     * Created anew for each test in setUp, so every test starts from the same bound, full-screen
     * controller.
     */
    private AppCompatActivity activity;
    private VideoView<?> view;
    private ShortDramaLandscapeController ctl;
    private ShortDramaFeedBean.Item item;
    /**
     * Each host callback appends one short line here, such as "like true" or "episode 2 902", so a
     * test can compare the exact order and number of calls; an empty list means the controller
     * told the host nothing.
     */
    private final List<String> host = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer s = StubServer.start();
        s.reset();
        // Installed before any player is built, since the factory on the next lines creates the
        // player that plays the URL.
        TestCodecs.install();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new VideoView<>(activity);
        activity.setContentView(view);
        // The factory and URL are both set before the controller is attached and full screen
        // starts, so the player has a source when tests call start.
        view.setPlayerFactory(PlayerFactories.create());
        view.setUrl(s.base + "/media/placeholder.mp4");
        item = new ShortDramaFeedBean.Item();
        item.content = new ShortDramaFeedBean.Content();
        // Each value here shows up in an assertion: the title in "测试短剧 第3集" and in the copied
        // share text, and episodeTotal 3 in the drawer title "选集 (全3集)".
        item.content.id = 101;
        item.content.title = "测试短剧";
        item.content.episodeTotal = 3;
        item.stats = new ShortDramaFeedBean.Stats();
        item.stats.commentCount = 5;
        item.stats.favoriteCount = 8;
        // As the hosts do: bind, hand over the callback, attach, go full screen, show.
        ctl = new ShortDramaLandscapeController(activity);
        ctl.bindItem(item, 0);
        ctl.setControllerCallback(new ShortDramaLandscapeController.ControllerCallback() {
            public void onFavoriteChanged(ShortDramaFeedBean.Item i, boolean f) { host.add("favorite " + f); }
            public void onEpisodeSelected(int index, ShortDramaFeedBean.Episode e) { host.add("episode " + index + " " + e.id); }
            public void onShareRequested(ShortDramaFeedBean.Item i) { host.add("share"); }
            public void onFullScreenExit() { host.add("exit"); }
            public void onLikeChanged(ShortDramaFeedBean.Item i, boolean liked) { host.add("like " + liked); }
            public void onSpeedChanged(float speed) { host.add("speed " + speed); }
            public void onDetailRequested(ShortDramaFeedBean.Item i) { host.add("detail"); }
            public void onCommentsOpened(ShortDramaFeedBean.Item i) { host.add("comments"); }
        });
        // The controller is attached before startFullScreen, so it is already on the view when
        // that call moves the view. The comments drawer test depends on the drawer still loading
        // after that move.
        view.setVideoController(ctl);
        view.startFullScreen();
        // Only about 60 ms pass here, well under the 4.1 s auto-hide, so every test starts with
        // the bars still showing.
        run(50);
    }

    /** Releases the player and empties the shared video cache the player filled, as other tests expect. */
    @After
    public void tearDown() {
        // The player is released before the cache is cleared, so that nothing writes to the cache
        // while it is being emptied.
        view.release();
        ShortDramaCacheManager.getInstance(activity).clearCache();
    }

    /** Lets the player's clock move on in 20 ms steps (the player works on its own thread). */
    private static void run(long ms) {
        // The loop rounds up to whole steps. For example, run(50) takes steps at t = 0, 20 and 40,
        // which is 60 ms of looper time, and run(4100) is 205 steps. Each step idles only the main
        // looper's simulated clock.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short real sleep gives the player's own thread wall-clock time to decode and
                // post its state, which idling the simulated main-looper clock does not do.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the video and, once it plays, brings the bars back as a tap would. */
    private void play() {
        view.start();
        runUntil("playing", view::isPlaying);
        ctl.show();
    }

    /**
     * The video is played first and paused afterwards, so it is prepared before the seek. The 100
     * ms run lets the seek finish, leaving a paused player at a known position as the starting
     * point for gesture tests.
     */
    private void pausedAt(long ms) {
        play();
        view.pause();
        view.seekTo(ms);
        run(100);
    }

    private void touch(int action, long downTime, float x, float y) {
        // Every event of one gesture shares the same downTime, so the controller sees them as one
        // gesture. The event time is the current uptime, so a press held across run(...) really
        // looks long to the controller. Coordinates are local to the controller because the event
        // goes straight to it.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        ctl.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at (x, y), moved through the given points, then lifted. */
    private void swipe(float x, float y, float... path) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 0; i < path.length; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(MotionEvent.ACTION_MOVE, down, path[i], path[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, down, path[path.length - 2], path[path.length - 1]);
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with a
     * ClassCastException at the caller's assignment, not here.
     */
    private <T extends View> T v(int id) {
        return ctl.findViewById(id);
    }

    /**
     * Robolectric's drawable shadow records the resource the drawable was loaded from, so tests
     * compare icons by resource id. This works only for an ImageView whose drawable came from a
     * resource.
     */
    private static int shownRes(int id, View root) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void barsHideByThemselvesAndTheDefaultOptionsAreMarked() {
        // Right after setup the bars are up and the defaults are marked: 1x carries its check and
        // the 720P check is visible.
        assertEquals(View.VISIBLE, v(R.id.ll_landscape_top_bar).getVisibility());
        assertEquals("1x（默认）  ✓", ((TextView) v(R.id.btn_speed_1_0)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.tv_quality_720p_check).getVisibility());
        // The 4100 ms here plus the 60 ms run in setUp is enough for both bars to hide without any
        // touch.
        run(4100);
        assertEquals(View.GONE, v(R.id.ll_landscape_top_bar).getVisibility());
        assertEquals(View.GONE, v(R.id.ll_landscape_bottom_area).getVisibility());
    }

    @Test
    public void playPauseByButtonAndDoubleTap() {
        play();
        // While paused, both the button's resume icon and the centre play icon must show, and the
        // centre icon must survive a hide followed by a show.
        v(R.id.iv_landscape_play_pause).performClick();
        run(100);
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.ic_short_drama_resume_huge, shownRes(R.id.iv_landscape_play_pause, ctl));
        assertEquals(View.VISIBLE, v(R.id.iv_landscape_center_play).getVisibility());
        ctl.hide();
        ctl.show();
        assertEquals(View.VISIBLE, v(R.id.iv_landscape_center_play).getVisibility());

        // These are two separate taps, each with its own downTime, 80 ms and 2 px apart, so
        // together they count as a double tap that resumes playback and hides the centre icon.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 250, 250);
        touch(MotionEvent.ACTION_UP, t, 250, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        long t2 = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t2, 252, 250);
        touch(MotionEvent.ACTION_UP, t2, 252, 250);
        run(100);
        assertTrue(view.isPlaying());
        assertEquals(View.GONE, v(R.id.iv_landscape_center_play).getVisibility());
    }

    @Test
    public void seekByBarAndBySwipe() {
        pausedAt(0);
        ShortDramaProgressBar bar = v(R.id.pb_landscape_progress);
        float mid = bar.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up all land at the bar's horizontal midpoint with one timestamp. The
        // result should be about half the duration (within 100 ms), and the player should stay
        // paused.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, mid, 10, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        run(100);
        long half = view.getDuration() / 2;
        assertTrue(view.getCurrentPosition() + " near " + half, Math.abs(view.getCurrentPosition() - half) < 100);
        assertFalse(view.isPlaying());

        // A swipe left moves back two minutes a screen width, so here to the start; the overlay
        // shows the target while the finger moves.
        long down = SystemClock.uptimeMillis();
        // The finger moves 60 px left in total. At two minutes per 800 px width that is 9 s back,
        // which is more than the position at half the video, so the target can only be 00:00. The
        // overlay text is checked before the finger lifts.
        touch(MotionEvent.ACTION_DOWN, down, 500, 200);
        touch(MotionEvent.ACTION_MOVE, down, 490, 200);
        touch(MotionEvent.ACTION_MOVE, down, 440, 200);
        assertTrue(((TextView) ctl.findViewById(R.id.tv_gesture_seek)).getText().toString().startsWith("◀◀ 00:00 / 00:0"));
        touch(MotionEvent.ACTION_UP, down, 440, 200);
        run(100);
        assertTrue("position " + view.getCurrentPosition(), view.getCurrentPosition() < 100);
    }

    @Test
    public void longPressPlaysAtDoubleSpeedUntilRelease() {
        pausedAt(0);
        long down = SystemClock.uptimeMillis();
        // Only the down is sent; holding it through 360 ms of looper time makes it a long press.
        // The long press plays at 2x even from pause and shows the 2x HUD.
        touch(MotionEvent.ACTION_DOWN, down, 250, 250);
        run(360);
        assertEquals(2.0f, view.getSpeed(), 0.01f);
        assertTrue(view.isPlaying());
        assertEquals(View.VISIBLE, v(R.id.ll_landscape_speed_2x_hud).getVisibility());
        // Lifting the finger must restore both the speed and the paused state that was there
        // before the press.
        touch(MotionEvent.ACTION_UP, down, 250, 250);
        run(60);
        assertEquals(1.0f, view.getSpeed(), 0.01f);
        assertFalse(view.isPlaying());
        assertEquals(View.GONE, v(R.id.ll_landscape_speed_2x_hud).getVisibility());

        // A slow press on a bar's button stays its click.
        ctl.show();
        int[] at = new int[2];
        // The screen position is used as a controller-local point, which holds only while the
        // full-screen controller sits at the screen origin. The 5 px offset puts the press inside
        // the like button.
        v(R.id.ll_landscape_like).getLocationOnScreen(at);
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, at[0] + 5, at[1] + 5);
        run(360);
        touch(MotionEvent.ACTION_UP, down, at[0] + 5, at[1] + 5);
        run(20);
        assertEquals(1.0f, view.getSpeed(), 0.01f);
        // The press lasts as long as a boost would need, yet the speed stays 1x and the host gets
        // only the click's "like true".
        assertEquals(Arrays.asList("like true"), host);
    }

    @Test
    public void verticalSwipesSetBrightnessAndVolumeWithTheirLevels() {
        pausedAt(0);
        // The swipe is on the left half of the 800 px wide screen and moves 200 px upward. It ends
        // at full brightness, with the fill at 160, the height paired here with brightness 1.0.
        swipe(200, 300, 200, 290, 200, 250, 200, 100);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(View.VISIBLE, v(R.id.cv_landscape_brightness_hud).getVisibility());
        assertEquals(160, v(R.id.v_landscape_brightness_fill).getLayoutParams().height);
        // The brightness HUD hides by itself within 1.5 s of the finger lifting.
        run(1500);
        assertEquals(View.GONE, v(R.id.cv_landscape_brightness_hud).getVisibility());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume starts at half, so the 250 px downward swipe on the right half has to bring
        // it all the way to zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        swipe(600, 150, 600, 160, 600, 200, 600, 400);
        // At zero the volume fill is empty, the HUD shows the mute icon and the player itself is
        // muted.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, v(R.id.cv_landscape_volume_hud).getVisibility());
        assertEquals(0, v(R.id.v_landscape_volume_fill).getLayoutParams().height);
        assertEquals(R.drawable.ic_volume_mute, shownRes(R.id.iv_landscape_volume_hud_icon, ctl));
        assertTrue(view.isMute());
    }

    @Test
    public void lockKeepsOnlyTheLockUntilUnlocked() {
        v(R.id.iv_landscape_lock).performClick();
        // Locking hides the top bar but keeps the lock icon, and back is consumed, showing a toast
        // instead of leaving full screen.
        assertTrue(ctl.isLocked());
        assertEquals("屏幕已锁定，防误触已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v(R.id.ll_landscape_top_bar).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.iv_landscape_lock).getVisibility());
        assertTrue(ctl.onBackPressed());
        assertEquals("屏幕处于锁定状态，请先点击锁图标解锁", ShadowToast.getTextOfLatestToast());
        // After about 3 s the right-hand controls hide too, even while locked.
        run(3100);
        assertEquals(View.GONE, v(R.id.ll_landscape_right_controls).getVisibility());

        v(R.id.iv_landscape_lock).performClick();
        assertFalse(ctl.isLocked());
        assertEquals(View.VISIBLE, v(R.id.ll_landscape_top_bar).getVisibility());
        // Unlocking brings the top bar back. The empty host list proves that the back pressed
        // while locked never reached the host as an exit.
        assertTrue(host.isEmpty());
    }

    @Test
    public void backClosesAnOpenDrawerFirstThenLeavesFullScreen() {
        v(R.id.tv_landscape_speed).performClick();
        // The first back is consumed by the open speed drawer. After its 300 ms close, the bars
        // are visible again and the host has still seen nothing.
        assertTrue(ctl.onBackPressed());
        run(300);
        assertEquals(View.GONE, v(R.id.fl_landscape_speed_drawer).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.ll_landscape_top_bar).getVisibility());
        assertTrue(host.isEmpty());
        // Only the back button, with no drawer open, hands the exit to the host.
        v(R.id.iv_landscape_back).performClick();
        assertEquals(Arrays.asList("exit"), host);
    }

    @Test
    public void likeAndFavouriteGoToTheHost() {
        v(R.id.ll_landscape_like).performClick();
        assertEquals(R.drawable.ic_short_drama_like_filled, shownRes(R.id.iv_landscape_like, ctl));
        // The same item is rebound between the two clicks. The host then receives a second "like
        // true", not an unlike, and the icon stays filled.
        ctl.bindItem(item, 0);
        v(R.id.ll_landscape_like).performClick();
        assertEquals(R.drawable.ic_short_drama_like_filled, shownRes(R.id.iv_landscape_like, ctl));
        v(R.id.ll_landscape_favorite).performClick();
        // Favouriting writes isFavorite straight onto the bound item as well as telling the host
        // and showing the "added" toast.
        assertTrue(item.content.isFavorite);
        assertEquals(R.drawable.ic_short_drama_star_filled, shownRes(R.id.iv_landscape_favorite, ctl));
        assertEquals("已加入追剧列表", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("like true", "like true", "favorite true"), host);
    }

    @Test
    public void statusRowShowsNetworkAndBattery() {
        // A 37-of-100 charging broadcast must show "37%" with the charging icon. The 20 ms run
        // lets the receiver handle the broadcast.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        run(20);
        assertEquals("37%", ((TextView) v(R.id.tv_landscape_battery)).getText().toString());
        assertEquals(R.drawable.ic_battery_charging_2, shownRes(R.id.iv_landscape_battery_icon, ctl));
        assertEquals(View.VISIBLE, v(R.id.iv_landscape_wifi).getVisibility());
    }

    @Test
    public void commentsDrawerLoadsAfterTheFullScreenReattach() {
        v(R.id.ll_landscape_comment).performClick();
        // The drawer becomes visible at once. The title and count fill in later from the network,
        // which is why the test waits for the title.
        assertEquals(View.VISIBLE, v(R.id.fl_landscape_comments_drawer).getVisibility());
        runUntil("comments", () -> "23 条评论".equals(((TextView) v(R.id.tv_landscape_comment_title)).getText().toString()));
        assertEquals("23", ((TextView) v(R.id.tv_landscape_comment_count)).getText().toString());
        // The list holds 20 rows while the count reads 23, so the count comes from the reply, not
        // from the list size.
        assertEquals(20, ((RecyclerView) v(R.id.rv_landscape_comments)).getAdapter().getItemCount());
    }

    @Test
    public void episodeGridShowsBadgesAndHandsThePickToTheHost() {
        List<ShortDramaFeedBean.Episode> episodes = new ArrayList<>();
        Map<String, ShortDramaFeedBean.Access> access = new HashMap<>();
        // Episodes 900 to 902 are numbered 1 to 3, and their access map is keyed by the id as a
        // string. The modes free, vip and coin must give no badge, "VIP" and "付费" respectively.
        String[] modes = {"free", "vip", "coin"};
        for (int i = 0; i < 3; i++) {
            ShortDramaFeedBean.Episode e = new ShortDramaFeedBean.Episode();
            e.id = 900 + i;
            e.episodeNo = i + 1;
            episodes.add(e);
            ShortDramaFeedBean.Access a = new ShortDramaFeedBean.Access();
            a.accessMode = modes[i];
            access.put(String.valueOf(e.id), a);
        }
        ctl.setEpisodes(episodes, access);
        v(R.id.tv_landscape_episodes).performClick();
        // The 300 ms run lets the drawer lay out its grid, so the view holders read below exist.
        run(300);
        assertEquals("选集 (全3集)", ((TextView) v(R.id.tv_drawer_title)).getText().toString());
        RecyclerView grid = v(R.id.rv_landscape_episodes);
        String[] badges = {"", "VIP", "付费"};
        for (int i = 0; i < 3; i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView badge = cell.findViewById(R.id.tv_ep_badge);
            assertEquals(String.valueOf(i + 1), ((TextView) cell.findViewById(R.id.tv_ep_number)).getText().toString());
            assertEquals(badges[i], badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        }
        // Picking position 2 retitles the bar to episode 3 and reports index 2 with id 902, so the
        // host receives the zero-based position together with the episode's id.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("测试短剧 第3集", ((TextView) v(R.id.tv_landscape_title)).getText().toString());
        assertEquals(Arrays.asList("episode 2 902"), host);
    }

    @Test
    public void speedAndQualityDrawersApplyTheChoice() {
        play();
        v(R.id.tv_landscape_speed).performClick();
        // One choice updates the player speed, the bar label, the check on the chosen row and the
        // host.
        v(R.id.btn_speed_1_5).performClick();
        assertEquals(1.5f, view.getSpeed(), 0.01f);
        assertEquals("1.5X", ((TextView) v(R.id.tv_landscape_speed)).getText().toString());
        assertEquals("1.5x  ✓", ((TextView) v(R.id.btn_speed_1_5)).getText().toString());
        assertEquals(Arrays.asList("speed 1.5"), host);
        // This lets the speed drawer's 300 ms pass before the quality drawer is opened.
        run(300);

        v(R.id.tv_landscape_quality).performClick();
        // The test host draws no video, so the player reports no size and the 720P default shows.
        assertEquals("720P 高清", ((TextView) v(R.id.tv_quality_current_actual)).getText().toString());
        // Choosing 1080P moves the check from the 720P row to the 1080P row and changes the bar
        // label.
        v(R.id.rl_quality_1080p).performClick();
        assertEquals("已切换至 1080P 超清", ShadowToast.getTextOfLatestToast());
        assertEquals("1080P", ((TextView) v(R.id.tv_landscape_quality)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.tv_quality_1080p_check).getVisibility());
        assertEquals(View.GONE, v(R.id.tv_quality_720p_check).getVisibility());
    }

    @Test
    public void moreDrawerScalesSetsTheSleepTimerAndCopiesTheShareText() {
        play();
        v(R.id.iv_landscape_more).performClick();
        v(R.id.btn_scale_crop).performClick();
        assertEquals("画面比例已切换为: 铺满全屏", ShadowToast.getTextOfLatestToast());
        v(R.id.rl_more_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is built from the bound item's title.
        assertEquals("【热播短剧】《测试短剧》，快来一起观看！", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        v(R.id.btn_sleep_15).performClick();
        assertEquals("定时休眠已设定: 15 分钟后自动暂停", ShadowToast.getTextOfLatestToast());
        // Looping keeps the short video playing for the full 15 minutes, so the pause checked
        // below can only come from the sleep timer.
        view.setLooping(true);
        run(100);
        assertTrue(view.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(view.isPlaying());
        assertEquals("定时休眠已到达，视频已暂停", ShadowToast.getTextOfLatestToast());
    }
}
