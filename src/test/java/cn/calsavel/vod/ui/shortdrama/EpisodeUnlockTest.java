/*
 * The episode drawer and the unlock sheet against the backend stand-in (drama 101: 36 episodes,
 * 1-3 free, 4 VIP with a trial, 5 rewarded ad, 6-36 at 5 coins each), hosted by a plain activity:
 * ranges, badges and picking an episode; follow; a drama the server doesn't know; a guest sent to
 * login; the billing screens (unpaid); the coin unlock with coins a test gives, and refused by the
 * server when the user has none; the rewarded-ad unlock.
 */
package cn.calsavel.vod.ui.shortdrama;

import static cn.calsavel.vod.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;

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

import app.auth.PlaybackConfig;
import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.ui.coin.CoinActivity;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.member.MembershipActivity;

import stubserver.AuthRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EpisodeUnlockTest {
    private StubServer server;
    private ActivityController<AppCompatActivity> host;
    private AppCompatActivity activity;
    private long picked;
    /**
     * followed stays null until the follow callback runs, so the TRUE and FALSE checks also prove
     * that the callback was called.
     */
    private Boolean followed;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        // utilcodex tracks the top activity (the screens' start()) on the application it was last
        // given; each test has a new one, and the host is destroyed after it so no later test sees it.
        Utils.init(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = host.get();
        PlaybackConfig.refresh(activity);
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    private EpisodeListDialog openDrawer(long contentId) {
        // The callbacks keep the picked episode's id and the follow state. Episode ids are 10100
        // plus the episode number; position 2, episode 3, is id 10103.
        EpisodeListDialog drawer = new EpisodeListDialog(activity, contentId, "逆袭人生", "", 36, 10101, false,
                (episode, access) -> picked = episode.id, favorited -> followed = favorited);
        drawer.show();
        // Loading is done once loadingBar is hidden, and every helper below relies on that.
        await("episodes", () -> drawer.loadingBar.getVisibility() == View.GONE);
        return drawer;
    }

    private static Intent started() {
        // Starts are read from the application's shadow, which records them whichever activity
        // started the screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View cell(EpisodeListDialog drawer, int position) {
        // No waiting is done here, so the holder must already be bound after the drawer has
        // loaded.
        return drawer.episodeRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(EpisodeListDialog drawer, int position) {
        return ((TextView) cell(drawer, position).findViewById(R.id.tv_ep_badge)).getText().toString();
    }

    /** Taps episode 6 (5 coins) in the drawer and answers the unlock sheet it opens. */
    private UnlockDialog openCoinSheet() {
        EpisodeListDialog drawer = openDrawer(101);
        // Position 5 is episode 6, the first coin episode.
        cell(drawer, 5).performClick();
        return (UnlockDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drawerShowsRangesAndBadgesAndHandsBackThePick() {
        EpisodeListDialog drawer = openDrawer(101);
        LinearLayout ranges = drawer.rangeContainer;
        // Thirty-six episodes make two ranges, 1-30 and 31-36. The list shows the first range, 30
        // cells.
        assertEquals(2, ranges.getChildCount());
        assertEquals("31-36", ((TextView) ranges.getChildAt(1)).getText().toString());
        assertEquals(30, drawer.adapter.getItemCount());
        assertEquals("全 36 集 · 选集播放", drawer.metaView.getText().toString());
        // Positions 0, 3, 4 and 5 are episodes 1, 4, 5 and 6, with badges for free, VIP, ad and
        // coins.
        assertEquals("免", badge(drawer, 0));
        assertEquals("VIP", badge(drawer, 3));
        assertEquals("广告", badge(drawer, 4));
        assertEquals("5币", badge(drawer, 5));

        // Tapping free episode 3 hands back id 10103 and closes the drawer.
        cell(drawer, 2).performClick();
        assertEquals(10103, picked);
        assertFalse(drawer.isShowing());
    }

    @Test
    public void followAndUnfollowGoThroughTheServer() {
        TestSupport.loginDemo();
        EpisodeListDialog drawer = openDrawer(101);
        drawer.favoriteView.performClick();
        // Following must send exactly one POST, then reach the host callback as TRUE.
        await("followed", () -> "已追".contentEquals(drawer.favoriteView.getText()));
        assertEquals(Boolean.TRUE, followed);
        assertEquals(1, server.requests("POST", "content/movie/101/favorite").size());

        drawer.favoriteView.performClick();
        // Unfollowing waits for the unfollowed label and for the view to be enabled again, then
        // expects exactly one DELETE.
        await("unfollowed", () -> "追剧".contentEquals(drawer.favoriteView.getText()) && drawer.favoriteView.isEnabled());
        assertEquals(Boolean.FALSE, followed);
        assertEquals(1, server.requests("DELETE", "content/movie/101/favorite").size());
    }

    @Test
    public void unknownDramaShowsNoEpisodes() {
        // An id the server does not know leaves the list empty and shows the empty text.
        EpisodeListDialog drawer = openDrawer(999);
        assertEquals("暂无分集数据", drawer.emptyView.getText().toString());
        assertEquals(View.VISIBLE, drawer.emptyView.getVisibility());
        assertEquals(0, drawer.adapter.getItemCount());
    }

    @Test
    public void guestIsSentToLogin() {
        UnlockDialog sheet = openCoinSheet();
        TextView button = sheet.findViewById(R.id.btn_confirm_unlock);
        // As a guest, the sheet's button asks to log in, and clicking it starts LoginActivity.
        assertEquals("请登录后解锁", button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(),
                started().getComponent().getClassName());
    }

    @Test
    public void billingScreensOpenAndAnswerUnpaid() {
        TestSupport.loginDemo();
        // The secondary action opens MembershipActivity.
        openCoinSheet().findViewById(R.id.tv_secondary_action).performClick();
        assertEquals(MembershipActivity.class.getName(),
                started().getComponent().getClassName());

        TextView button = openCoinSheet().findViewById(R.id.btn_confirm_unlock);
        // The demo user has no coins, so the button offers recharge and starts CoinActivity.
        assertEquals("金币不足，前往充值", button.getText().toString());
        button.performClick();
        Intent intent = started();
        assertEquals(CoinActivity.class.getName(), intent.getComponent().getClassName());
        // CoinActivity is built from the started intent, shows a balance of 0, and refuses payment
        // with a toast. It is destroyed afterwards.
        ActivityController<CoinActivity> screen = Robolectric.buildActivity(CoinActivity.class, intent).setup();
        CoinActivity coins = screen.get();
        assertEquals("当前余额：0 金币", ((TextView) coins.findViewById(R.id.tv_billing_state)).getText().toString());
        coins.findViewById(R.id.btn_billing_pay).performClick();
        assertEquals("暂不支持支付，未完成购买", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void coinsGivenByTheTestUnlockTheEpisodeForTheHost() {
        // The coins are put on the server's user record before login, so the session starts with
        // 12.
        server.area(AuthRoutes.class).user("demo").addProperty("coins", 12);
        TestSupport.loginDemo();
        UnlockDialog sheet = openCoinSheet();
        assertEquals("12 金币", ((TextView) sheet.findViewById(R.id.tv_user_coin_balance)).getText().toString());
        TextView button = sheet.findViewById(R.id.btn_confirm_unlock);
        assertEquals("立即解锁本集 (消耗 5 金币)", button.getText().toString());
        button.performClick();
        // Trace: 12 coins minus 5 for episode 6 leaves 7, both in the saved user info and on the
        // server. The host receives id 10106.
        await("unlocked", () -> picked == 10106);
        assertEquals("解锁成功！已开通本集", ShadowToast.getTextOfLatestToast());
        assertEquals(7, PlaybackConfig.getUserInfo().getCoinBalance());
        assertEquals(7, server.area(AuthRoutes.class).user("demo").get("coins").getAsLong());
        assertTrue(sheet.access.unlocked);
    }

    @Test
    public void watchingTheRewardedAdUnlocksTheEpisodeForTheHost() {
        TestSupport.loginDemo();
        EpisodeListDialog drawer = openDrawer(101);
        // Position 4 is episode 5, the rewarded-ad episode.
        cell(drawer, 4).performClick();
        UnlockDialog sheet = (UnlockDialog) ShadowDialog.getLatestDialog();
        TextView button = sheet.findViewById(R.id.btn_confirm_unlock);
        assertEquals("观看广告免费解锁本集", button.getText().toString());
        button.performClick();
        // The ad shows as a new dialog, and closing it must unlock id 10105. That marks the entry
        // in accessMap and sends one completion POST.
        await("rewarded ad", () -> ShadowDialog.getLatestDialog() != sheet);
        TestSupport.closeRewardedAd();
        await("unlocked", () -> picked == 10105);
        assertTrue(drawer.accessMap.get("10105").unlocked);
        assertEquals(1, server.requests("POST", "content/access/rewarded/complete").size());
    }

    @Test
    public void serverRefusesWithoutCoinsAndTheSheetSaysSo() {
        TestSupport.loginDemo();
        // Only the local balance is set to 40, while the server still has none. The sheet
        // therefore offers the unlock and sends the request.
        PlaybackConfig.getUserInfo().setCoinBalance(40);
        // Position 3 of drama 102 opens a whole-drama unlock for 30 coins.
        cell(openDrawer(102), 3).performClick();
        UnlockDialog sheet = (UnlockDialog) ShadowDialog.getLatestDialog();
        TextView button = sheet.findViewById(R.id.btn_confirm_unlock);
        button.performClick();
        // The server's refusal enables the button again and shows the not-enough-coins toast.
        // Nothing is picked and the sheet stays open.
        await("refused", () -> button.isEnabled());
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        assertEquals("立即解锁全剧 (消耗 30 金币)", button.getText().toString());
        assertEquals(0, picked);
        assertTrue(sheet.isShowing());
    }
}
