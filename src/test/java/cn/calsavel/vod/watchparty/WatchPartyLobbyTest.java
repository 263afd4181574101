/*
 * The watch-party lobby against the backend stand-in: the tab lists the rooms and copies a code;
 * entering a room joins it and opens the player with the room's extras; a room link found in
 * clipboard text opens its room in WatchPartyLobbyActivity once; a bad code shows the server's
 * message; a room whose snapshot fails is left again.
 */
package cn.calsavel.vod.watchparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.play.NewPlayActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchPartyLobbyTest {
    /**
     * s is shared by openTab and each test body, so requests() and failNext() read the same server
     * that served the tab.
     */
    private StubServer s;

    /**
     * openTab adds the lobby fragment with commitNow so its view exists at once, and loadIfNeeded
     * starts the fetch. It then waits until the adapter holds the 3 rooms. It measures and lays
     * out at 1080x1920 because findViewHolderForAdapterPosition finds no holder until the
     * RecyclerView has laid out its children.
     */
    private RecyclerView openTab(FragmentActivity activity) {
        s = StubServer.start();
        s.reset();
        WatchPartyLobbyFragment fragment = WatchPartyLobbyFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.loadIfNeeded();
        RecyclerView rv = fragment.requireView().findViewById(R.id.rv_watch_party_rooms);
        TestSupport.await("rooms", () -> rv.getAdapter().getItemCount() == 3);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * card only works after openTab's layout; a position without a bound holder gives null and the
     * itemView access throws.
     */
    private static View card(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * The one-element array carries the intent out of the lambda, since Java lambdas can only
     * capture effectively final locals. getNextStartedActivity removes the intent it returns, so
     * each call yields the next start.
     */
    private Intent startedFrom(Activity activity) {
        Intent[] started = new Intent[1];
        TestSupport.await("player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listsTheRoomsAndCopiesACode() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = openTab(activity);

        assertEquals("周末一起看山海行", text(card(rv, 0), R.id.tvTitle));
        assertEquals("🎬 山海行 · 第 2 集", text(card(rv, 0), R.id.tvMovieTitle));
        // Room 1's owner-presence line ends in a mm:ss countdown that changes over time, so it is
        // matched by pattern rather than by value.
        assertTrue(text(card(rv, 1), R.id.tvOwnerPresence).matches("房主暂离 · \\d\\d:\\d\\d后关闭"));
        assertEquals("长夜", text(card(rv, 2), R.id.tvTitle));

        // Tapping the code row copies the code to the clipboard and records it as a room this user
        // shared recently.
        card(rv, 1).findViewById(R.id.llRoomCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("EF34GH", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(WatchPartyDeepLink.isRecentSelfSharedRoom("EF34GH"));
    }

    @Test
    public void enteringOpensThePlayerWithTheRoom() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = openTab(activity);
        TestSupport.loginDemo();

        card(rv, 0).findViewById(R.id.btnEnter).performClick();
        Intent intent = startedFrom(activity);

        assertEquals(NewPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra(NewPlayActivity.KEY_WATCH_PARTY_ROOM_ID, 0));
        assertEquals("AB12CD", intent.getStringExtra(NewPlayActivity.KEY_WATCH_PARTY_ROOM_CODE));
        assertEquals(101, ((VodBean) intent.getSerializableExtra(NewPlayActivity.KEY_VOD)).getVodId());
        assertEquals(1, s.requests("POST", "watch-party/rooms/join/AB12CD").size());
        assertEquals(1, s.requests("GET", "watch-party/rooms/1/snapshot").size());
    }

    @Test
    public void aClipboardLinkOpensItsRoomOnce() {
        s = StubServer.start();
        s.reset();
        TestSupport.loginDemo();
        String text = "来一起看山海行 https://share.vod.invalid/watch-party/JK56LM，快来";
        // the steps of MainActivity.checkClipboardDeepLink and openWatchPartyLink
        assertFalse(WatchPartyDeepLink.isAlreadyConsumed(text));
        WatchPartyJoinLink link = WatchPartyDeepLink.parseText(text);
        assertFalse(WatchPartyDeepLink.isRecentSelfSharedRoom(link.getRoomCode()));
        WatchPartyDeepLink.markConsumedClipboardText(text);
        // The lobby receives the link as an ACTION_VIEW intent whose data is the URI cut out of
        // the surrounding text, and it opens the player for that room's code.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), WatchPartyLobbyActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(WatchPartyDeepLink.extractUri(text));
        Activity lobby = Robolectric.buildActivity(WatchPartyLobbyActivity.class, view).setup().get();

        assertEquals("JK56LM", startedFrom(lobby).getStringExtra(NewPlayActivity.KEY_WATCH_PARTY_ROOM_CODE));
        assertTrue(WatchPartyDeepLink.isAlreadyConsumed(text));
        // A link on the same host whose path is not a watch-party room parses to null.
        assertNull(WatchPartyDeepLink.parseText("https://share.vod.invalid/drama/42"));
    }

    @Test
    public void aBadCodeShowsTheServersMessage() {
        s = StubServer.start();
        s.reset();
        TestSupport.loginDemo();
        Intent view = new Intent(RuntimeEnvironment.getApplication(), WatchPartyLobbyActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("calsavel://watch-party/ZZ99ZZ"));
        Activity lobby = Robolectric.buildActivity(WatchPartyLobbyActivity.class, view).setup().get();

        // The join answers off the main thread, so the toast is awaited, not checked at once.
        TestSupport.await("toast", () -> "房间不存在或已解散".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void aRoomWhoseSnapshotFailsIsLeft() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = openTab(activity);
        TestSupport.loginDemo();
        // The join still succeeds and only the next snapshot fetch fails. The lobby must then send
        // one leave request and show the failure toast, and must not start the player.
        s.failNext("GET", "/snapshot");

        // A tap on the whole card enters the room just as btnEnter does.
        card(rv, 0).performClick();

        TestSupport.await("leave", () -> s.requests("POST", "watch-party/rooms/1/leave").size() == 1);
        TestSupport.await("toast", () -> "进入房间失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
