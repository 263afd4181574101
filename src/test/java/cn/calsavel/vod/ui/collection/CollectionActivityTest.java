/*
 * The favourites screen against the backend stand-in, logged in as the demo user: the mine tab
 * opens it and the movies tab lists the favourites added by the short-drama screens' call; the
 * topics tab loads more to the end, where the footer says so; a failed load-more asks for the same
 * page again; no favourites show the empty view; a failed first page stops the spinner; in edit
 * mode a tap selects, otherwise it opens the player.
 */
package cn.calsavel.vod.ui.collection;

import static cn.calsavel.vod.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads.ApiService;
import app.auth.Retrofit2Utils;
import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.CollectionBean;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.play.NewPlayActivity;
import cn.calsavel.vod.ui.user.UserFragment;
import stubserver.StubServer;

/**
 * Exercises CollectionActivity and its CollectionPageFragment pages against the stub server after
 * setUp resets it and logs the demo user in. The helpers reach into the activity: page() takes the
 * fragment at a tab index, items() reads that page's adapter data or an empty list, topicsTab()
 * opens tab 1 and waits for its first rows, and loadMore() triggers load-more between one-second
 * clock advances. Assertions combine list contents and view states with the page numbers and query
 * values the stub server logged.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    private StubServer s;

    @Before
    public void setUp() {
        s = StubServer.start();
        s.reset();
        // Logging in before each test lets the favourites calls below run as the demo user.
        TestSupport.loginDemo();
    }

    /**
     * Blocks until the server answers, so the favourite exists before any screen loads.
     */
    private static void favorite(int contentId) {
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class).goAddFavorite(contentId, Collections.emptyMap()).blockingFirst();
    }

    private static CollectionPageFragment page(CollectionActivity a, int tab) {
        // Assumes the fragment manager lists the pages in tab order, so the list index is the tab
        // index.
        return (CollectionPageFragment) a.getSupportFragmentManager().getFragments().get(tab);
    }

    private static List<CollectionBean> items(CollectionActivity a, int tab) {
        // The tab's fragment may not be added yet, or may have no adapter yet; both give an empty
        // list so await keeps polling.
        CollectionActivity.CollectionAdapter adapter = a.getSupportFragmentManager().getFragments().size() > tab
                ? page(a, tab).adapterOrNull() : null;
        return adapter == null ? Collections.emptyList() : adapter.getData();
    }

    private static CollectionActivity topicsTab() {
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabCollection)).getTabAt(1).select();
        // Ten rows are one full first page.
        await("the first page of topics", () -> items(a, 1).size() == 10);
        return a;
    }

    private static void loadMore(CollectionActivity a) {
        // Advancing a second before and after autoLoadMore lets pending work finish and the
        // load-more start and send its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((SmartRefreshLayout) page(a, 1).requireView().findViewById(R.id.refreshLayout)).autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> pagesAsked(String path) {
        List<String> pages = new ArrayList<>();
        // The page query value of each logged GET, in request order; null when a request had none.
        for (StubServer.Logged l : s.requests("GET", path)) pages.add(l.query.get("page"));
        return pages;
    }

    @Test
    public void theMineTabOpensTheFavouriteMovies() {
        favorite(201);
        favorite(102);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds UserFragment at once so its button exists for the click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, UserFragment.newInstance()).commitNow();
        host.findViewById(R.id.btn_my_collection).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is built from the very intent the mine tab started, so its extras are used
        // as sent.
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class, started).setup().get();

        await("the first page", () -> items(a, 0).size() == 2);
        assertEquals("闪婚总裁", items(a, 0).get(0).getMovie().title());
        assertEquals(true, items(a, 0).get(0).getVod().isShortDrama());
        assertEquals("远山来信", items(a, 0).get(1).getMovie().title());
        // The first favourites request asked for ten items per page.
        assertEquals("10", s.requests("GET", "content/movie/favorites").get(0).query.get("pageSize"));
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pbLoading).getVisibility());
    }

    @Test
    public void loadsMoreTopicsToTheEnd() {
        CollectionActivity a = topicsTab();
        loadMore(a);
        // Twelve rows are the ten of page one plus two from page two.
        await("the second page", () -> items(a, 1).size() == 12);
        loadMore(a);
        // The third load asks for page 3, which comes back empty; the extra second of clock lets
        // the list and footer update.
        await("the empty third page", () -> s.requests("GET", "content/topic/favorites").size() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("1", "2", "3"), pagesAsked("content/topic/favorites"));
        assertEquals("美食人间", items(a, 1).get(11).getMovie().title());
        // no more data: load-more is off and the footer shows the end of the list
        SmartRefreshLayout layout = page(a, 1).requireView().findViewById(R.id.refreshLayout);
        // autoLoadMore() returning false shows load-more can no longer start.
        assertFalse(layout.autoLoadMore());
        TextView footer = layout.getRefreshFooter().getView().findViewById(ClassicsFooter.ID_TEXT_TITLE);
        assertEquals(a.getString(R.string.srl_footer_nothing), footer.getText().toString());
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        CollectionActivity a = topicsTab();
        // Only the next topics request fails, which is the load-more for page 2.
        s.failNext("GET", "content/topic/favorites");
        loadMore(a);
        await("the failed page", () -> s.requests("GET", "content/topic/favorites").size() >= 2);
        // After the failure the page number is back at 1, so the next load-more asks for page 2
        // again.
        await("its number given back", () -> a.getCurrentPage() == 1);
        loadMore(a);
        await("the second page", () -> items(a, 1).size() == 12);
        // Pages 1, then the failed 2, then 2 again.
        assertEquals(List.of("1", "2", "2"), pagesAsked("content/topic/favorites").subList(0, 3));
        // Row 10 is the first row of the second page.
        assertEquals("年代往事", items(a, 1).get(10).getMovie().title());
    }

    @Test
    public void noFavouritesShowTheEmptyView() {
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        await("the empty view", () -> a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // A single request: an empty first page triggers no load-more.
        assertEquals(1, s.requests("GET", "content/movie/favorites").size());
    }

    @Test
    public void aFailedFirstPageStopsTheSpinner() {
        s.failNext("GET", "content/movie/favorites");
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        await("the spinner stopped", () -> a.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // One request only: the failed first page is not retried by itself.
        assertEquals(1, s.requests("GET", "content/movie/favorites").size());
    }

    @Test
    public void aTapSelectsInEditModeAndOtherwiseOpensThePlayer() {
        favorite(201);
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        await("the first page", () -> items(a, 0).size() == 1);
        RecyclerView grid = page(a, 0).requireView().findViewById(R.id.rvPage);

        // The first tap on tvEdit enters edit mode; the 100 ms advance lets the grid rebind.
        a.findViewById(R.id.tvEdit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("已选 1 项", ((TextView) a.findViewById(R.id.tvSelectedCount)).getText().toString());
        // In edit mode the tap started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A second tap leaves edit mode.
        a.findViewById(R.id.tvEdit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewPlayActivity.class.getName(), started.getComponent().getClassName());
        // The started intent carries the tapped VodBean, id 201, under KEY_VOD.
        assertEquals(201, ((VodBean) started.getSerializableExtra(NewPlayActivity.KEY_VOD)).getId());
    }
}
