/* The ranking tab: loadIfNeeded fetches the rank boards from the backend stand-in and lists them. */
package cn.calsavel.vod.ui.rank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.calsavel.vod.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RankFragmentTest {
    @Test
    public void listsTheRankBoards() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RankFragment fragment = RankFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.loadIfNeeded();
        fragment.loadIfNeeded();
        ListView list = fragment.requireView().findViewById(R.id.lv_rank_boards);
        for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, list.getAdapter().getCount());
        // the third board has no display name: its name stands in
        assertEquals("新片榜", list.getAdapter().getItem(2));
        assertEquals(1, s.requests("GET", "discovery/rank-boards").size());
    }
}
