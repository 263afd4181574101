/*
 * The main screen as the start opens it (App's start config from the backend stand-in, then
 * MainActivity): the bottom bar from the "nav" config, tab switching and what the tabs load (the
 * short-drama feed playing and its full screen kept through the turn to landscape, the rank
 * boards, the download tasks, the watch-party rooms, a web tab opened by the open_tab extra), the
 * double tap on the library tab, the invite tab's login gate, back to exit, the tab events and a
 * language change, deep links, a copied watch-party link, the update prompt and the maintenance
 * gate.
 */
package cn.calsavel.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.auth.PlaybackConfig;
import cn.calsavel.vod.bean.LanguageChangeEvent;
import cn.calsavel.vod.bean.LoginData;
import cn.calsavel.vod.bean.OpenLibraryEvent;
import cn.calsavel.vod.bean.RefreshEvent;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.down.DownloadFragment;
import cn.calsavel.vod.ui.invite.InviteWebFragment;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.maintenance.MaintenanceModeActivity;
import cn.calsavel.vod.ui.play.NewPlayActivity;
import cn.calsavel.vod.ui.rank.RankFragment;
import cn.calsavel.vod.ui.shortdrama.ShortDramaFragment;
import cn.calsavel.vod.ui.specialtopic.TopicDetailActivity;
import cn.calsavel.vod.watchparty.WatchPartyLobbyActivity;
import downloader.DownloadManager;
import helper.DownloadSettings;
import media.TestCodecs;
import stubserver.StubServer;

/**
 * Every test first waits for App's start config through start(), then builds MainActivity on the
 * Robolectric main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Assigned in start(); tearDown takes it through pause, stop and destroy so no activity
     * outlives its test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Sticky OpenLibraryEvents would otherwise be delivered to the next test's activity when
        // it registers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private MainActivity start(Intent intent) throws Exception {
        // The bottom bar, the maintenance gate and the update prompt read App's start config, so
        // the activity is built only after that config has arrived.
        AppStartConfigTest.awaitStartConfig();
        // Window focus is given as it would be at a real start, so work tied to focus also runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        // 50 rounds of idling and 10 ms sleeps let the screen's start requests answer before the
        // test looks at it.
        idle(50);
        return controller.get();
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next screen the activity started, past its storage permission request. */
    private static Intent nextStarted(MainActivity a) {
        // Drops the storage permission requests the activity fires at launch and returns the first
        // other intent, or null when none is left.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    private static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<>();
        // Only visible tab views count, so disabled items drop out; the order follows the tabViews
        // map's iteration.
        for (TextView tab : a.tabViews.values()) if (tab.getVisibility() == View.VISIBLE) out.add(tab.getText().toString());
        return out;
    }

    private static String selectedKey(MainActivity a) {
        // The selected tab view's tag under R.id.bottom_nav_items holds its nav key, such as
        // "home".
        return String.valueOf(a.currentTabView.getTag(R.id.bottom_nav_items));
    }

    @Test
    public void bottomBarComesFromTheNavConfig() throws Exception {
        StubServer.start().reset();
        MainActivity a = start(new Intent());
        // the short-drama tab is inserted after the first item; "Home" is the title map's "en" entry
        assertEquals(Arrays.asList("Home", "短剧", "片库", "下载", "排行榜", "邀请", "一起看", "我的", "活动"), titles(a));
        // Home is selected at start; the other fragments exist but are hidden rather than removed.
        assertEquals("home", selectedKey(a));
        assertFalse(a.fragments[MainActivity.TAB_HOME].isHidden());
        assertTrue(a.fragments[MainActivity.TAB_LIBRARY].isHidden());
        // The start asks for WRITE_EXTERNAL_STORAGE, which is why nextStarted skips permission
        // intents.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void withEveryItemOffOnlyHomeIsShown() throws Exception {
        StubServer.start().reset();
        AppStartConfigTest.awaitStartConfig();
        // The configs are overwritten after the start config arrives but before the activity reads
        // them. An item list holding only a disabled library, plus short drama switched off,
        // leaves only home. Without a title map its label falls back to "首页".
        App.startBean.getConfigs().put("nav", "{\"bottomNavItems\":[{\"key\":\"library\",\"enabled\":false}]}");
        App.startBean.getConfigs().put("short_drama", "{\"enabled\":false}");
        assertEquals(Arrays.asList("首页"), titles(start(new Intent())));
    }

    @Test
    public void shortDramaTabPlaysItsFeedAndPausesWhenLeft() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        // Installed before start so the feed's video can reach the playing state.
        TestCodecs.install();
        MainActivity a = start(new Intent());
        ShortDramaFragment tab = (ShortDramaFragment) a.fragments[MainActivity.TAB_SHORT_DRAMA];
        a.tabViews.get("short_drama").performClick();
        // Each of up to 3000 rounds moves the looper clock 10 ms forward and sleeps, until the
        // fragment's video view exists and plays.
        for (int i = 0; i < 3000 && !(tab.videoView != null && tab.videoView.isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(tab.videoView.isPlaying());
        assertFalse(s.requests("GET", "short-drama/feed").isEmpty());
        // Leaving the tab pauses the feed's player and hides its fragment within two idle rounds.
        a.tabViews.get("home").performClick();
        idle(2);
        assertFalse(tab.videoView.isPlaying());
        assertTrue(tab.isHidden());
    }

    /**
     * Returns null until the page's list has laid out its first row, which lets runUntil keep
     * polling.
     */
    private static View fullscreenButton(ShortDramaFragment.ChannelPage page) {
        RecyclerView.ViewHolder row = page.recyclerView == null ? null : page.recyclerView.findViewHolderForAdapterPosition(0);
        return row == null ? null : row.itemView.findViewById(R.id.btn_fullscreen_watch);
    }

    @Test
    public void shortDramaFullScreenSurvivesTheTurnToLandscape() throws Exception {
        StubServer.start().reset();
        TestCodecs.install();
        MainActivity a = start(new Intent());
        ShortDramaFragment tab = (ShortDramaFragment) a.fragments[MainActivity.TAB_SHORT_DRAMA];
        // The prepared video reports landscape dimensions, and this is what makes the row show its
        // full-screen button.
        TestSupport.reportLandscapeWhenPrepared(tab.videoView);
        a.tabViews.get("short_drama").performClick();
        ShortDramaFragment.ChannelPage page = tab.getCurrentPage();
        TestSupport.runUntil("landscape row plays", () -> fullscreenButton(page) != null && fullscreenButton(page).isShown());
        fullscreenButton(page).performClick();
        // Going full screen requests sensor landscape instead of a fixed orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());

        // A landscape configuration is built by swapping the width and height in dp.
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        // The same instance shows the activity handles the rotation itself instead of being
        // recreated; otherwise the fragment's player state would be lost.
        assertSame(a, controller.get());
        assertFalse(a.isDestroyed());
        assertTrue(tab.videoView.isFullScreen());
        assertTrue(tab.landscapeController.isShown());

        // Back while in full screen leaves full screen and returns to portrait instead of starting
        // the exit prompt; the feed stays on its first item.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(tab.videoView.isFullScreen());
        assertEquals(0, page.currentItemIndex);
    }

    @Test
    public void openTabExtraOpensTheWebTabOnItsPage() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        // open_tab takes one of MainActivity's TAB_ indices.
        MainActivity a = start(new Intent().putExtra("open_tab", MainActivity.TAB_WEBVIEW));
        assertEquals("webview", selectedKey(a));
        WebView web = a.fragments[MainActivity.TAB_WEBVIEW].requireView().findViewById(R.id.web_view);
        // The web tab loads its page path under the server base.
        assertEquals(s.base + "/pages/event.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void watchPartyTabListsTheRooms() throws Exception {
        StubServer.start().reset();
        MainActivity a = start(new Intent());
        a.tabViews.get("watchparty").performClick();
        RecyclerView rooms = a.fragments[MainActivity.TAB_WATCH_PARTY].requireView().findViewById(R.id.rv_watch_party_rooms);
        // The rooms load asynchronously; the server lists three.
        TestSupport.await("rooms", () -> rooms.getAdapter().getItemCount() == 3);
        assertEquals("watchparty", selectedKey(a));
        assertFalse(a.fragments[MainActivity.TAB_WATCH_PARTY].isHidden());
    }

    @Test
    public void rankingTabListsTheRankBoards() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        MainActivity a = start(new Intent());
        a.tabViews.get("ranking").performClick();
        ListView list = a.fragments[MainActivity.TAB_RANKING].requireView().findViewById(R.id.lv_rank_boards);
        // The adapter is set only after the rank-boards reply, so the test waits up to 300 idle
        // rounds.
        for (int i = 0; i < 300 && list.getAdapter() == null; i++) idle(1);
        assertEquals("ranking", selectedKey(a));
        assertFalse(a.fragments[MainActivity.TAB_RANKING].isHidden());
        assertTrue(a.fragments[MainActivity.TAB_HOME].isHidden());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("新片榜", list.getAdapter().getItem(2));
        // Exactly one request means opening the tab loads the boards once.
        assertEquals(1, s.requests("GET", "discovery/rank-boards").size());
        assertTrue(a.fragments[MainActivity.TAB_RANKING] instanceof RankFragment);
    }

    @Test
    public void downloadTabListsTheTasksWhileDownloadsAreOn() throws Exception {
        StubServer.start().reset();
        // The task is added before start so the download tab lists it.
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addTask("http://127.0.0.1/v.mp4", "山海行", "");
        MainActivity a = start(new Intent());
        a.tabViews.get("download").performClick();
        idle(2);
        assertTrue(a.fragments[MainActivity.TAB_DOWNLOAD] instanceof DownloadFragment);
        assertFalse(a.fragments[MainActivity.TAB_DOWNLOAD].isHidden());
        RecyclerView list = a.fragments[MainActivity.TAB_DOWNLOAD].requireView().findViewById(R.id.rv_download);
        assertEquals(1, list.getAdapter().getItemCount());

        // Turning downloads off in preferences takes effect on the next resume: the tab disappears
        // and the selection falls back to home.
        RuntimeEnvironment.getApplication().getSharedPreferences(DownloadSettings.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(DownloadSettings.KEY_ENABLED, false).commit();
        controller.pause().resume();
        idle(2);
        assertFalse(titles(a).contains("下载"));
        assertEquals("home", selectedKey(a));
    }

    public static class RefreshCounter {
        int count;

        @Subscribe
        public void on(RefreshEvent e) {
            count++;
        }
    }

    @Test
    public void doubleTapOnLibraryRefreshesAtMostEvery600ms() throws Exception {
        StubServer.start().reset();
        MainActivity a = start(new Intent());
        RefreshCounter counter = new RefreshCounter();
        EventBus.getDefault().register(counter);
        // Moves the looper clock one second past startup before the taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView library = a.tabViews.get("library");
        // Four clicks with no time passing between them post just one RefreshEvent.
        for (int i = 0; i < 4; i++) library.performClick();
        assertEquals(1, counter.count);
        // After 600 ms, two more clicks post a second event, so refreshes come at most once per
        // 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        library.performClick();
        library.performClick();
        // Unregistering before the final checks keeps the counter out of later tests' events.
        EventBus.getDefault().unregister(counter);
        assertEquals(2, counter.count);
        assertEquals("library", selectedKey(a));
    }

    @Test
    public void inviteTabOpensAfterLogin() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        MainActivity a = start(new Intent());
        a.tabViews.get("invite").performClick();
        // Without a login, the invite tab opens LoginActivity and the selection stays on home.
        Intent next = nextStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home", selectedKey(a));

        // Once login data is saved, the next resume opens the invite tab that was asked for and
        // loads its page.
        PlaybackConfig.saveLoginData(new LoginData());
        controller.pause().resume();
        idle(5);
        assertEquals("invite", selectedKey(a));
        WebView web = a.fragments[MainActivity.TAB_INVITE].requireView().findViewById(R.id.web_view);
        assertEquals(s.base + "/pages/invite.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(a.fragments[MainActivity.TAB_INVITE] instanceof InviteWebFragment);
    }

    @Test
    public void backTwiceExits() throws Exception {
        StubServer.start().reset();
        MainActivity a = start(new Intent());
        // The first back press only shows the toast.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertEquals("再次返回退出", ShadowToast.getTextOfLatestToast());
        // A second press soon after finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void openLibraryEventIsNotReplayedAfterALanguageChange() throws Exception {
        StubServer.start().reset();
        MainActivity a = start(new Intent());
        // A sticky event posted to the running activity switches it to the library.
        EventBus.getDefault().postSticky(new OpenLibraryEvent());
        idle(2);
        assertEquals("library", selectedKey(a));
        a.tabViews.get("mine").performClick();
        // A language change recreates the activity. The new instance keeps the "mine" tab instead
        // of replaying the sticky OpenLibraryEvent.
        EventBus.getDefault().post(new LanguageChangeEvent());
        idle(10);
        MainActivity recreated = controller.get();
        assertTrue(recreated != a);
        assertEquals("mine", selectedKey(recreated));
        assertFalse(recreated.fragments[MainActivity.TAB_MINE].isHidden());
    }

    @Test
    public void openLibraryEventPostedBeforeTheStartOpensTheLibrary() throws Exception {
        StubServer.start().reset();
        // Posted before the activity exists, it is delivered when the activity registers during
        // start.
        EventBus.getDefault().postSticky(new OpenLibraryEvent());
        MainActivity a = start(new Intent());
        assertEquals("library", selectedKey(a));
        assertFalse(a.fragments[MainActivity.TAB_LIBRARY].isHidden());
    }

    @Test
    public void deepLinksOpenTheVideoOrTopic() throws Exception {
        StubServer.start().reset();
        // The query's vod_id becomes the VodBean's id, and sid and nid become the deep_link
        // extras.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("calsavel://play?vod_id=42&sid=2&nid=3")));
        Intent play = nextStarted(a);
        assertEquals(NewPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(42, ((VodBean) play.getSerializableExtra("KEY_VOD")).getVodId());
        assertEquals(2, play.getIntExtra("deep_link_sid", 0));
        assertEquals(3, play.getIntExtra("deep_link_nid", 0));

        // A /topic/<id> web link opens the topic screen with the id kept as the string "7".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/topic/7")));
        Intent topic = nextStarted(a);
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("7", topic.getStringExtra("topic_id"));

        // A non-numeric vod_id starts nothing and shows a toast instead.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("calsavel://play?vod_id=abc")));
        assertNull(nextStarted(a));
        assertEquals("无效的跳转参数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatePromptDownloadsTheApk() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        MainActivity a = start(new Intent());
        // The start's version check reports a newer version, so the update dialog is already
        // showing once start returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(a.updateDialog == dialog);
        Button update = findButton(dialog.getWindow().getDecorView(), "立即更新");
        // The click downloads the apk from the server once and then leads to the unknown-sources
        // settings screen.
        update.performClick();
        Intent install = null;
        for (int i = 0; i < 300 && install == null; i++) {
            idle(1);
            install = nextStarted(a);
        }
        assertNotNull(install);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertEquals(1, s.requests("GET", "/files/app-update.apk").size());
    }

    /**
     * Searches depth first through the view tree for a Button with exactly this text; returns null
     * when there is none.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void copiedWatchPartyLinkOpensTheLobbyOnce() throws Exception {
        StubServer.start().reset();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link sits inside other text; the lobby is started with only the extracted URL as its
        // data.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "一起看吧 https://share.example/watch-party/AB12CD"));
        MainActivity a = start(new Intent());
        Intent lobby = nextStarted(a);
        assertEquals(WatchPartyLobbyActivity.class.getName(), lobby.getComponent().getClassName());
        assertEquals(Uri.parse("https://share.example/watch-party/AB12CD"), lobby.getData());
        // A second resume with focus starts nothing, so the same clip text opens the lobby only
        // once.
        controller.pause().resume().windowFocusChanged(true);
        idle(2);
        assertNull(nextStarted(a));
    }

    @Test
    public void maintenanceModeOpensTheMaintenanceScreen() throws Exception {
        StubServer.start().reset();
        AppStartConfigTest.awaitStartConfig();
        // With maintenance enabled in the config before the activity is built, the maintenance
        // screen is the first screen started.
        App.startBean.getConfigs().put("maintenance", "{\"enabled\":true,\"message\":\"维护中\"}");
        MainActivity a = start(new Intent());
        assertEquals(MaintenanceModeActivity.class.getName(),
                nextStarted(a).getComponent().getClassName());
    }
}
