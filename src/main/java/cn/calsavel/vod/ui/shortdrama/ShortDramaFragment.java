/*
 * Runs a swipeable short-drama feed: channel tabs page horizontally, and each tab holds a
 * vertically snapping list of dramas, with a single VideoView moved into whichever row is snapped
 * on the selected tab. loadTabs turns the "short_drama" config JSON into ChannelTab/ChannelPage
 * pairs, and the ViewPager2 adapter lends each page a recycled RecyclerView through bind and
 * unbind. Snapping a row, switching tabs, visibility changes and player state callbacks all route
 * into bindSnapView and onPlayState, while a 300 ms main-thread ticker drives progress bars,
 * progress reports, the 85% completion event and trial cut-offs. Fullscreen hands the same
 * VideoView to a landscape controller, which auto-advances episodes using detailCache.
 * currentIndex, currentPlayUrl, detailCache and progressRunnable are fragment-wide state that
 * every page reads.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.ShortDramaDetailBean;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import cn.calsavel.vod.ui.seek.SeekActivity;

import com.bumptech.glide.Glide;
import com.dueeeke.videoplayer.player.VideoView;

import ad.apex.UnifiedAdManager;
import app.ads.ApiService;
import app.ads.ClientAdPlacement;
import helper.AppConfigStore;
import app.media.CountFormatter;
import app.media.PlaybackReporter;
import media.PlayerFactoryProvider;
import app.media.ShortDramaShare;
import net.RetryWithDelay;
import util.ApiGuard;
import app.auth.Retrofit2Utils;
import app.auth.ShortDramaIdStore;
import app.auth.ThemeColorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;

/**
 * Owns one player for all tabs and rows, so at most one stream plays at a time. Pages may only
 * drive that player while their index equals currentIndex.
 */
public class ShortDramaFragment extends BaseMainFragment {

    public ShortDramaChannelPagerAdapter pagerAdapter;

    /**
     * Shared player that is re-parented into the current row's video container rather than created
     * per row. It is null before initPlayer and after onDestroyView, which is why nearly every
     * caller checks it.
     */
    public VideoView videoView;

    /**
     * Created on the first openFullscreen and reused afterwards, so it stays null until fullscreen
     * has been entered once. Progress, comment and episode paths check it before forwarding data.
     */
    public ShortDramaLandscapeController landscapeController;

    public ViewPager2 viewPager;

    public View header;
    public LinearLayout tabContainer;

    public HorizontalScrollView tabScrollView;
    public View rightButtons;
    public View tabMoreButton;

    /**
     * channels, channelPages and tabViews are filled in the same loop order, so index i in each
     * refers to the same tab, and updateTabStyles and scrollTabIntoView rely on that.
     */
    public final List<ChannelTab> channels = new ArrayList<>();

    public final List<ChannelPage> channelPages = new ArrayList<>();

    public final List<LinearLayout> tabViews = new ArrayList<>();

    /**
     * Index of the selected tab. ChannelPage compares its own index against it before touching the
     * player, and loadTabs sets it before the pager is created so the initial jump lands on the
     * configured default tab.
     */
    public int currentIndex = 0;

    /**
     * Last URL given to the player. playItem compares against it to resume the same stream without
     * release and setUrl, while bindSnapView always reloads.
     */
    public String currentPlayUrl = null;

    /**
     * Drama details by content id, written by playItem, prefetchDetail and onFullscreenEpisodeComplete
     * and read for fullscreen auto-next. This class only adds entries and never removes them.
     */
    public final Map<Long, ShortDramaDetailBean> detailCache = new HashMap<>();

    /**
     * Bound to the main looper so ticker runs can update row views and the player directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives every progress sample: unforced ones from the ticker, forced ones from pause, snap
     * changes, fullscreen completion and teardown.
     */
    public final PlaybackReporter playbackReporter = new PlaybackReporter();

    /**
     * Non-null exactly while a ticker chain is scheduled. startProgressTicker always stops the old
     * chain first, so two chains never run together.
     */
    public Runnable progressRunnable;

    /**
     * One configured tab. A null categoryId marks the recommendation feed; loadTabs only creates
     * category tabs whose id is positive, and the id is passed straight to the feed request.
     */
    public static final class ChannelTab {

        public final String key;
        public final String title;
        @Nullable
        public final Long categoryId;

        public ChannelTab(String key, String title, @Nullable Long categoryId) {
            this.key = key;
            this.title = title;
            this.categoryId = categoryId;
        }
    }

    public static ShortDramaFragment newInstance() {
        return new ShortDramaFragment();
    }

    /**
     * Callback for EpisodeListDialog's favorite toggle. It updates the model flag and the row
     * icon, then redraws favoriteCount with the stored value; unlike onFavoriteClick it neither
     * changes the count nor sends a request. A null holder still updates the model.
     */
    public static void applyFavorite(ShortDramaFeedBean.Item item,
                                     ShortDramaFeedAdapter.FeedViewHolder holder, boolean favorite) {
        item.content.isFavorite = favorite;
        if (holder != null && holder.favoriteIcon != null) {
            holder.favoriteIcon.setImageResource(favorite ? R.drawable.ic_short_drama_star_filled : R.drawable.ic_short_drama_star_outline);
            holder.favoriteCount.setText(CountFormatter.format(item.stats == null ? 0L : item.stats.favoriteCount));
        }
    }

    /**
     * Hides the error overlay before replaying, so playCurrent's bindSnapView starts from a clean
     * row; onPlayState shows the overlay again if the retry also fails.
     */
    public static void onErrorRetry(View errorLayout, ChannelPage page, View v) {
        errorLayout.setVisibility(View.GONE);
        page.playCurrent();
    }

    /**
     * Each tap scrolls the tab strip 160 dp further right. The resulting scroll change calls
     * updateTabLayout, which hides this button once the strip can no longer scroll right.
     */
    private void onTabMoreClick(View view) {
        if (tabScrollView != null) {
            tabScrollView.smoothScrollBy(dp(160), 0);
        }
    }

    /**
     * Any horizontal scroll of the tab strip re-runs updateTabLayout so the "more" button tracks
     * whether tabs remain hidden on the right.
     */
    private void onTabScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateTabLayout();
    }

    /**
     * Per-tab state that outlives its views: items, currentItemIndex and load status survive page
     * recycling because bind and unbind only swap view references. Every method that touches views
     * returns early while those references are null.
     */
    public class ChannelPage {

        public final ChannelTab channel;
        public final int index;
        public final List<ShortDramaFeedBean.Item> items = new ArrayList<>();
        public final ShortDramaFeedAdapter adapter;
        public RecyclerView recyclerView;
        public LinearLayoutManager layoutManager;
        public PagerSnapHelper snapHelper;
        public ProgressBar progressBar;
        public TextView emptyView;
        public int currentItemIndex = 0;
        public boolean loaded = false;
        /**
         * Generated once per page and sent with feed requests and every event from this tab, so
         * one tab's activity shares an id until the fragment rebuilds its pages.
         */
        public String sessionId = UUID.randomUUID().toString();
        /**
         * Time the current row became active, set in onSnapChanged; reportDwell measures from it.
         */
        public long enterTimeMs = 0L;
        /**
         * Ensures the "complete" event fires at most once per row visit. Both the 85% check in
         * tickProgress and the completion state set it, and onSnapChanged clears it for the next
         * row.
         */
        public boolean completeReported = false;
        /**
         * Non-null while a feed request is in flight. loadFeed and loadIfNeeded use it to avoid
         * duplicate requests, and onDestroyView disposes it.
         */
        public Disposable loadDisposable;

        public ChannelPage(ChannelTab channel, int index) {
            this.channel = channel;
            this.index = index;
            adapter = new ShortDramaFeedAdapter(this);
        }

        /**
         * Runs one frame after playCurrent scrolled toward currentItemIndex, when the row view
         * should exist. It gives up if the user switched tabs in between.
         */
        private void ensureVisible() {
            if (index != currentIndex || recyclerView == null) {
                return;
            }
            View snapView = null;
            if (layoutManager != null) {
                snapView = layoutManager.findViewByPosition(currentItemIndex);
            }
            if (snapView == null) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(currentItemIndex);
                if (vh != null) {
                    snapView = vh.itemView;
                }
            }
            // Last fallback: whatever view the snap helper holds is bound with currentItemIndex,
            // so the item at that index plays in that view.
            if (snapView == null && snapHelper != null && layoutManager != null) {
                snapView = snapHelper.findSnapView(layoutManager);
            }
            if (snapView != null) {
                bindSnapView(this, currentItemIndex, snapView);
            }
        }

        private void onRetryClick(View v) {
            // A page that loaded empty counts as loaded; the retry asks again.
            loaded = false;
            loadFeed();
        }

        /**
         * Called each time the pager binds this page to a page view. It stores the borrowed views
         * and attaches the adapter only when it differs, so the list keeps its state. It then
         * either restores the remembered row and schedules playback, or starts the first load.
         */
        public void bind(RecyclerView rv, LinearLayoutManager lm, PagerSnapHelper sh,
                         ProgressBar pb, TextView emptyView) {
            this.recyclerView = rv;
            this.layoutManager = lm;
            this.snapHelper = sh;
            this.progressBar = pb;
            this.emptyView = emptyView;

            if (rv.getAdapter() != adapter) {
                rv.setAdapter(adapter);
            }
            // The same RecyclerView can be rebound to another ChannelPage, so old listeners are
            // cleared; otherwise a previous page's onSnapChanged would also fire on this list's
            // scrolls.
            rv.clearOnScrollListeners();
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    // Snap changes are evaluated only once scrolling settles, so a fling through
                    // several rows triggers one bind, not one per row passed.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        onSnapChanged();
                    }
                }
            });
            emptyView.setOnClickListener(this::onRetryClick);

            // A page that is loaded but empty matches neither branch, so it is neither reloaded
            // nor changed here.
            if (loaded && !items.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                lm.scrollToPositionWithOffset(currentItemIndex, 0);

                // Only the selected tab of a visible fragment may start playback, and only if the
                // player is idle. The post lets scrollToPositionWithOffset lay out the row before
                // playIfCurrent looks it up.
                if (index == currentIndex && isSupportVisible()) {
                    if (videoView == null || !videoView.isPlaying()) {
                        rv.post(this::playIfCurrent);
                    }
                }
            } else if (!loaded) {
                loadFeed();
            }
        }

        /**
         * Drops references to views the pager is about to recycle. Later view work on this page
         * becomes a no-op until bind runs again, while items and position stay intact.
         */
        public void unbind() {
            recyclerView = null;
            layoutManager = null;
            snapHelper = null;
            progressBar = null;
            emptyView = null;
        }

        private void playIfCurrent() {
            if (index == currentIndex) {
                playCurrent();
            }
        }

        /**
         * Sends "skip" only when the row was shown for under 3000 ms, with the whole seconds
         * truncated. For example, 2500 ms sends watchSeconds 2, while 800 ms gives 0, which
         * sendEvent omits. Longer visits send nothing from here.
         */
        public void reportDwell() {
            if (currentItemIndex < 0 || currentItemIndex >= items.size()) {
                return;
            }
            ShortDramaFeedBean.Item item = items.get(currentItemIndex);
            long dwellMs = System.currentTimeMillis() - enterTimeMs;
            long dwellSec = dwellMs / 1000L;
            if (dwellMs < 3000L) {
                sendEvent(this, item, "skip", dwellSec);
            }
        }

        /**
         * Fetches the feed once per page. It returns while a request is in flight or after a
         * successful load, asking for 12 items with the page session id, device id and the tab's
         * category (null for recommend). On success it replaces items, records ids, requests an ad
         * to splice in, refreshes the list and, for the visible selected tab, plays row 0 and
         * preloads row 1.
         */
        public void loadFeed() {
            if (loadDisposable != null) {
                return;
            }
            if (loaded) {
                return;
            }
            ApiService api = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
            // When the guard rejects the service, nothing is requested and loaded stays false, so
            // loadIfNeeded or a tab switch can try again later.
            if (ApiGuard.isUnavailable(api)) {
                return;
            }

            // The spinner only covers an empty page; rows already on screen stay visible during a
            // reload.
            if (progressBar != null && items.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            api.getShortDramaFeed(12, sessionId, getDeviceId(), channel.categoryId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onTerminateDetach()
                    .retryWhen(new RetryWithDelay(2L, 2))
                    .subscribe(new Observer<BaseResult<ShortDramaFeedBean>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            // Storing the handle marks the request as in flight and lets
                            // onDestroyView dispose it.
                            loadDisposable = d;
                        }

                        @Override
                        public void onNext(BaseResult<ShortDramaFeedBean> result) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // A missing or unsuccessful result leaves loaded false, so later calls
                            // retry. loadDisposable is cleared by onComplete or onError, not here.
                            loaded = result != null && result.isSuccess();
                            items.clear();

                            if (loaded && result.getData() != null && result.getData().items != null) {
                                items.addAll(result.getData().items);
                                for (ShortDramaFeedBean.Item i : result.getData().items) {
                                    // Only positive content ids are recorded in ShortDramaIdStore;
                                    // null entries and items without content are skipped.
                                    if (i != null && i.content != null && i.content.id > 0) {
                                        ShortDramaIdStore.addId(i.content.id);
                                    }
                                }

                                // The ad callback arrives later, possibly after the list was
                                // refreshed and row 0 began playing, so the insert uses
                                // notifyItemInserted on the current list.
                                if (getActivity() != null && !items.isEmpty()) {
                                    // Insert the loaded feed ad after the first few dramas
                                    UnifiedAdManager.loadFeedAd(getActivity(), "feed", "short_drama", placement -> {
                                        if (placement != null && !items.isEmpty()) {
                                            ShortDramaFeedBean.Item adItem = new ShortDramaFeedBean.Item();
                                            adItem.isAd = true;
                                            adItem.adPlacement = placement;
                                            adItem.content = new ShortDramaFeedBean.Content();
                                            adItem.content.title = !TextUtils.isEmpty(placement.getTitle()) ? placement.getTitle() : "热播精选推荐";
                                            adItem.content.intro = "点击查看最新独家推荐与专属福利活动";
                                            adItem.content.coverImg = placement.getCoverUrl();

                                            // The ad goes before the fourth drama, or at the end
                                            // of shorter lists. With 12 items, insertPos is 3;
                                            // with 2 items, it is 2. Because items is non-empty,
                                            // insertPos is at least 1, so row 0, which autoplay
                                            // starts on, never shifts; a row already scrolled to
                                            // at or past it moves down one, and its index with it.
                                            int insertPos = Math.min(3, items.size());
                                            items.add(insertPos, adItem);
                                            if (insertPos <= currentItemIndex) currentItemIndex++;
                                            adapter.notifyItemInserted(insertPos);
                                        }
                                        return Unit.INSTANCE;
                                    });
                                }
                            }

                            // Full refresh because the whole list was replaced. An ad inserted
                            // later is announced separately.
                            adapter.notifyDataSetChanged();
                            if (emptyView != null) {
                                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            }

                            // The index resets to 0 because the list was replaced. Playback and
                            // preloading only happen for the selected tab while the fragment is
                            // visible.
                            if (index == currentIndex && !items.isEmpty() && isSupportVisible()) {
                                currentItemIndex = 0;
                                if (recyclerView != null) {
                                    // Posted so the new rows are laid out before playCurrent
                                    // searches for them. currentIndex is checked again because the
                                    // user may change tabs before the post runs.
                                    recyclerView.post(() -> {
                                        if (index == currentIndex) {
                                            playCurrent();
                                        }
                                    });
                                }

                                if (items.size() > 1) {
                                    preloadNext(ChannelPage.this, 1);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (emptyView != null && items.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            loadDisposable = null;
                        }

                        @Override
                        public void onComplete() {
                            loadDisposable = null;
                        }
                    });
        }

        /**
         * Handles a settled scroll on the selected tab, except in fullscreen where the landscape
         * controller drives playback. When the snapped row differs from currentItemIndex, it
         * closes out the old row first: reportDwell and saveProgress both read currentItemIndex,
         * so they must run before it changes. It then resets the dwell clock and completion flag
         * and binds the new row.
         */
        public void onSnapChanged() {
            if (index != currentIndex) {
                return;
            }

            if (videoView != null && videoView.isFullScreen()) {
                return;
            }
            if (layoutManager == null || snapHelper == null || items.isEmpty()) {
                return;
            }
            View snapView = snapHelper.findSnapView(layoutManager);
            if (snapView == null) {
                return;
            }
            int newPosition = layoutManager.getPosition(snapView);
            if (newPosition == RecyclerView.NO_POSITION || newPosition == currentItemIndex) {
                return;
            }

            reportDwell();
            saveProgress(true);

            // Re-shows the old row's cover before the player is pulled out of it.
            showCover();
            currentItemIndex = newPosition;
            enterTimeMs = System.currentTimeMillis();
            completeReported = false;
            bindSnapView(this, newPosition, snapView);
        }

        /**
         * Starts playback for currentItemIndex after clamping it into range: -1 becomes 0, and 5
         * with 3 items becomes 2. If the row view exists, it binds now; otherwise it scrolls there
         * and retries through ensureVisible on the next frame.
         */
        public void playCurrent() {
            // The negative clamp runs before the empty check, so the index is normalised even when
            // there is nothing to play yet.
            if (currentItemIndex < 0) {
                currentItemIndex = 0;
            }
            if (items.isEmpty() || recyclerView == null) {
                return;
            }
            if (currentItemIndex >= items.size()) {
                currentItemIndex = items.size() - 1;
            }
            View snapView = null;
            if (layoutManager != null) {
                snapView = layoutManager.findViewByPosition(currentItemIndex);
            }
            if (snapView == null) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(currentItemIndex);
                if (vh != null) {
                    snapView = vh.itemView;
                }
            }

            if (snapView == null && snapHelper != null && layoutManager != null) {
                snapView = snapHelper.findSnapView(layoutManager);
            }
            if (snapView != null) {
                bindSnapView(this, currentItemIndex, snapView);
                return;
            }

            // Scrolling with offset 0 puts the row at the top, which is also where the pager snap
            // rests.
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(currentItemIndex, 0);
            }
            recyclerView.post(this::ensureVisible);
        }

        /**
         * Makes the current row's cover visible so the row shows an image instead of an empty
         * player area when the player leaves. onPlayState hides it again on PREPARED or PLAYING.
         * Unlike playCurrent, it has no snap-helper fallback, so a row that is not laid out is
         * left alone.
         */
        public void showCover() {
            if (recyclerView == null || currentItemIndex < 0 || currentItemIndex >= items.size()) {
                return;
            }
            View snapView = null;
            if (layoutManager != null) {
                snapView = layoutManager.findViewByPosition(currentItemIndex);
            }
            if (snapView == null) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(currentItemIndex);
                if (vh != null) {
                    snapView = vh.itemView;
                }
            }
            if (snapView == null) {
                return;
            }
            ImageView iv_cover = snapView.findViewById(R.id.iv_cover);
            if (iv_cover != null) {
                iv_cover.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Supplies one page view per channel. Binding attaches a ChannelPage to the holder's list, and
     * recycling detaches it, so a page never keeps views that now show another channel.
     */
    public class ShortDramaChannelPagerAdapter extends RecyclerView.Adapter<ShortDramaChannelPageViewHolder> {
        @NonNull
        @Override
        public ShortDramaChannelPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_short_drama_channel_page, parent, false);
            return new ShortDramaChannelPageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShortDramaChannelPageViewHolder holder, int position) {
            // The position is range-checked because onDestroyView clears channelPages while the
            // pager may still bind.
            if (position >= 0 && position < channelPages.size()) {
                holder.bindPage(channelPages.get(position));
            }
        }

        @Override
        public void onViewRecycled(@NonNull ShortDramaChannelPageViewHolder holder) {
            holder.unbindPage();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return channelPages.size();
        }
    }

    /**
     * Creates the vertical layout manager and PagerSnapHelper once per page view and keeps them
     * across rebinds; ChannelPage only borrows them. Change animations are turned off so item
     * change notifications redraw rows without a cross-fade.
     */
    public class ShortDramaChannelPageViewHolder extends RecyclerView.ViewHolder {

        public final RecyclerView recyclerView;
        public final ProgressBar progressBar;
        public final TextView emptyText;
        public final LinearLayoutManager layoutManager;
        public final PagerSnapHelper snapHelper;
        public ChannelPage page;

        public ShortDramaChannelPageViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.rv_short_drama_feed);
            progressBar = itemView.findViewById(R.id.pb_short_drama_loading);
            emptyText = itemView.findViewById(R.id.tv_short_drama_empty);
            Context context = itemView.getContext();
            layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
        }

        /**
         * Always reached through onBindViewHolder; bind on the page decides whether to restore
         * position or load.
         */
        public void bindPage(ChannelPage page) {
            this.page = page;
            page.bind(recyclerView, layoutManager, snapHelper, progressBar, emptyText);
        }

        public void unbindPage() {
            if (page != null) {
                page.unbind();
                page = null;
            }
        }
    }

    /**
     * Adapter for one page's items, read live from channelPage.items, so edits by loadFeed, ad
     * insertion and "not interested" appear after the matching notify call. Rows flagged isAd use
     * the ad layout and holder.
     */
    public class ShortDramaFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_FEED = 0;
        public static final int TYPE_AD = 1;

        public final ChannelPage channelPage;

        public ShortDramaFeedAdapter(ChannelPage channelPage) {
            this.channelPage = channelPage;
        }

        @Override
        public int getItemCount() {
            return channelPage.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            ShortDramaFeedBean.Item item = channelPage.items.get(position);
            // A null entry counts as a feed row.
            return (item != null && item.isAd) ? TYPE_AD : TYPE_FEED;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Ad rows are fully handled by AdViewHolder.bind; everything below assumes a
            // FeedViewHolder.
            ShortDramaFeedBean.Item item = channelPage.items.get(position);
            if (holder instanceof AdViewHolder) {
                ((AdViewHolder) holder).bind(item);
                return;
            }

            FeedViewHolder feedHolder = (FeedViewHolder) holder;
            String title = item.content != null && !TextUtils.isEmpty(item.content.title) ? item.content.title : "短剧";
            int totalChapters = 0;
            if (item.content != null) {
                // The episode count prefers currentEpisodes and falls back to episodeTotal. For
                // example, currentEpisodes 0 and episodeTotal 80 give 80, while currentEpisodes 20
                // gives 20. Anything above 1 enables the "watch full" button, the title-row click
                // and the episode prefix on the intro.
                totalChapters = item.content.currentEpisodes > 0 ? item.content.currentEpisodes : item.content.episodeTotal;
            }

            boolean hasManyChapters = totalChapters > 1;
            if (hasManyChapters) {
                feedHolder.titleView.setText(String.format("%s ＞", title));
            } else {
                feedHolder.titleView.setText(title);
            }

            String cover = null;
            if (item.content != null) {
                cover = item.content.coverImg;
            }
            // The cover falls back to the profile's portrait image. With neither set, Glide is not
            // called for this row.
            if (TextUtils.isEmpty(cover) && item.profile != null) {
                cover = item.profile.portraitCover;
            }
            if (!TextUtils.isEmpty(cover)) {
                Glide.with(feedHolder.itemView.getContext())
                        .load(cover)
                        .placeholder(R.color.black)
                        .into(feedHolder.cover);
            }

            String intro = item.content != null && !TextUtils.isEmpty(item.content.intro)
                    ? item.content.intro : "精彩剧情跌宕起伏，引人入胜...";

            ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) feedHolder.bottomInfo.getLayoutParams();
            if (hasManyChapters) {
                feedHolder.watchFullButton.setVisibility(View.VISIBLE);
                feedHolder.watchFullText.setText(String.format(Locale.getDefault(), "观看完整剧情 · 全%d集", totalChapters));
                feedHolder.watchFullButton.setOnClickListener(v -> onWatchFullClick(item, v));
                feedHolder.titleRow.setOnClickListener(v -> onTitleRowClick(item, v));
                if (bottomParams != null) {
                    bottomParams.bottomMargin = dpToPx(4.0F);
                    feedHolder.bottomInfo.setLayoutParams(bottomParams);
                }
                // The episode label is the first episode's display name, else "第N集" from its
                // episodeNo cast to int (3.0 gives 3), else "第1集" when there is no first episode.
                String episodeName = item.firstEpisode != null && !TextUtils.isEmpty(item.firstEpisode.displayName)
                        ? item.firstEpisode.displayName
                        : (item.firstEpisode != null ? "第" + (int) item.firstEpisode.episodeNo + "集" : "第1集");
                // Multi-episode intros become "label | intro"; single-episode rows show the bare
                // intro.
                setIntro(feedHolder, String.format("%s | %s", episodeName, intro));
            } else {
                feedHolder.watchFullButton.setVisibility(View.GONE);
                feedHolder.watchFullButton.setOnClickListener(null);
                feedHolder.titleRow.setOnClickListener(null);
                if (bottomParams != null) {
                    bottomParams.bottomMargin = dpToPx(4.0F);
                    feedHolder.bottomInfo.setLayoutParams(bottomParams);
                }
                setIntro(feedHolder, intro);
            }

            showGenreChips(feedHolder, item);

            int[] size = null;
            // True only for the row at currentItemIndex, the only row that may hold the player, so
            // only its video size is read.
            boolean isCurrentRow = feedHolder.getBindingAdapterPosition() == channelPage.currentItemIndex;
            if (isCurrentRow && videoView != null) {
                size = videoView.getVideoSize();
            }
            // A video counts as landscape when both sides are positive and width exceeds height:
            // 1920x1080 shows the fullscreen button, while 720x1280 or an unprepared 0x0 hides it.
            // onPlayState re-evaluates this once the player is prepared.
            boolean isHorizontalVideo = size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 && size[0] > size[1];
            if (feedHolder.fullscreenWatchButton != null) {
                feedHolder.fullscreenWatchButton.setVisibility(isHorizontalVideo ? View.VISIBLE : View.GONE);
                feedHolder.fullscreenWatchButton.setOnClickListener(v -> onFullscreenClick(item, feedHolder, v));
            }
            if (feedHolder.rightActionBar != null) {
                feedHolder.rightActionBar.setVisibility(View.VISIBLE);
            }
            if (feedHolder.metaInfo != null) {
                feedHolder.metaInfo.setVisibility(View.VISIBLE);
            }
            if (feedHolder.progressBar != null) {
                feedHolder.progressBar.setThemeColor(ThemeColorHelper.getThemeColor(feedHolder.itemView.getContext()));
                // The bar is STATE_PAUSED while the player is paused and STATE_IDLE otherwise,
                // matching what onPlayState and onStopTrackingTouch set.
                if (videoView != null && videoView.getCurrentPlayState() == VideoView.STATE_PAUSED) {
                    feedHolder.progressBar.setState(ShortDramaProgressBar.STATE_PAUSED);
                } else {
                    feedHolder.progressBar.setState(ShortDramaProgressBar.STATE_IDLE);
                }
                feedHolder.progressBar.setOnSeekBarChangeListener(new ShortDramaProgressBar.OnSeekListener() {
                    @Override
                    public void onStartTrackingTouch(ShortDramaProgressBar seekBar) {
                        // Records whether the video was playing when the drag began, so release
                        // resumes or stays paused to match.
                        feedHolder.seekDragging = videoView != null && videoView.isPlaying();
                        if (videoView == null) {
                            return;
                        }
                        long duration = videoView.getDuration();
                        long current = videoView.getCurrentPosition();
                        if (feedHolder.dragTimeBubble != null) {
                            feedHolder.dragTimeBubble.setVisibility(View.VISIBLE);
                            feedHolder.dragTimeBubble.setText(String.format("%s/%s", formatDuration(current), formatDuration(duration)));
                        }
                        // Overlays and the header are hidden during the drag, leaving the time
                        // bubble as the only readout; onStopTrackingTouch restores all of them
                        // except playPauseIcon and trialBubble.
                        if (feedHolder.rightActionBar != null) {
                            feedHolder.rightActionBar.setVisibility(View.INVISIBLE);
                        }
                        if (feedHolder.metaInfo != null) {
                            feedHolder.metaInfo.setVisibility(View.INVISIBLE);
                        }
                        if (feedHolder.playPauseIcon != null) {
                            feedHolder.playPauseIcon.setVisibility(View.INVISIBLE);
                        }
                        if (feedHolder.trialBubble != null) {
                            feedHolder.trialBubble.setVisibility(View.INVISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onProgressChanged(ShortDramaProgressBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || videoView == null) {
                            return;
                        }
                        long duration = videoView.getDuration();
                        if (duration <= 0) {
                            return;
                        }
                        // Progress runs 0 to 1000, in thousandths of the duration. Progress 250 on
                        // a 120000 ms video gives 30000 ms, shown as "00:30/02:00". This only
                        // previews; the seek happens on release.
                        long target = (long) (duration * (progress / 1000.0F));
                        TextView bubble = feedHolder.dragTimeBubble;
                        if (bubble != null) {
                            bubble.setText(String.format("%s/%s", formatDuration(target), formatDuration(duration)));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(ShortDramaProgressBar seekBar) {
                        if (feedHolder.dragTimeBubble != null) {
                            feedHolder.dragTimeBubble.setVisibility(View.GONE);
                        }
                        if (feedHolder.rightActionBar != null) {
                            feedHolder.rightActionBar.setVisibility(View.VISIBLE);
                        }
                        if (feedHolder.metaInfo != null) {
                            feedHolder.metaInfo.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        // The overlays are restored before the player check, so the row recovers
                        // even if the player was released mid-drag.
                        if (videoView == null) {
                            return;
                        }
                        long duration = videoView.getDuration();
                        if (duration > 0) {
                            // Same thousandths mapping as the preview, so the seek lands on the
                            // time the bubble last showed.
                            long target = (long) (duration * (seekBar.getProgress() / 1000.0F));
                            videoView.seekTo(target);
                        }
                        // The ticker is started or stopped to match the resulting play state, so
                        // the bar keeps moving only while playing.
                        if (feedHolder.seekDragging) {
                            videoView.start();
                            if (feedHolder.playPauseIcon != null) {
                                feedHolder.playPauseIcon.setVisibility(View.GONE);
                            }
                            seekBar.setState(ShortDramaProgressBar.STATE_IDLE);
                            startProgressTicker();
                        } else {
                            videoView.pause();
                            if (feedHolder.playPauseIcon != null) {
                                feedHolder.playPauseIcon.setVisibility(View.VISIBLE);
                            }
                            seekBar.setState(ShortDramaProgressBar.STATE_PAUSED);
                            stopProgressTicker();
                        }
                    }
                });
            }
            // Favorite icon and counts are drawn from the model each bind, so state changed in
            // dialogs or fullscreen shows up when the row rebinds.
            boolean isFavorite = item.content != null && item.content.isFavorite;
            feedHolder.favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_short_drama_star_filled : R.drawable.ic_short_drama_star_outline);
            feedHolder.favoriteCount.setText(CountFormatter.format(item.stats == null ? 0L : item.stats.favoriteCount));
            feedHolder.commentCount.setText(CountFormatter.format(item.stats == null ? 0L : item.stats.commentCount));
            View.OnClickListener togglePlay = v -> onTogglePlay(v);
            feedHolder.itemView.setOnClickListener(togglePlay);
            if (feedHolder.playPauseIcon != null) {
                feedHolder.playPauseIcon.setOnClickListener(togglePlay);
            }
            feedHolder.favoriteAction.setOnClickListener(v -> onFavoriteClick(item, feedHolder, v));
            if (feedHolder.commentAction != null) {
                feedHolder.commentAction.setOnClickListener(v -> onCommentClick(item, feedHolder, v));
            }
            if (feedHolder.likeAction != null) {
                // The liked state lives only in likeAction's view tag. onLikeClick and the
                // fullscreen onLikeChanged callback toggle that tag; the item model has no liked
                // field here.
                boolean liked = Boolean.TRUE.equals(feedHolder.likeAction.getTag());
                feedHolder.likeIcon.setImageResource(liked ? R.drawable.ic_short_drama_like_filled : R.drawable.ic_short_drama_like_outline);
                feedHolder.likeCount.setText(liked ? "29.3万" : "29.2万");
                feedHolder.likeAction.setOnClickListener(v -> onLikeClick(feedHolder, v));
            }
            feedHolder.shareAction.setOnClickListener(v -> onShareClick(item, title, v));
            if (feedHolder.moreAction != null) {
                feedHolder.moreAction.setOnClickListener(v -> onMoreClick(item, feedHolder, v));
            }
            // Long press opens the same menu as the more button and returns true, so it does not
            // also trigger the click-to-pause listener.
            feedHolder.itemView.setOnLongClickListener(v -> onItemLongPress(item, feedHolder, v));
        }

        private void onCommentClick(ShortDramaFeedBean.Item item, FeedViewHolder feedHolder, View v) {
            showCommentDialog(item, feedHolder);
        }

        private boolean onItemLongPress(ShortDramaFeedBean.Item item, FeedViewHolder feedHolder, View v) {
            showMoreDialog(channelPage, item, feedHolder.getBindingAdapterPosition());
            return true;
        }

        private void onMoreClick(ShortDramaFeedBean.Item item, FeedViewHolder feedHolder, View v) {
            showMoreDialog(channelPage, item, feedHolder.getBindingAdapterPosition());
        }

        /**
         * Opens a two-option list titled with the drama title. The row position captured when the
         * dialog opens is passed to onMoreChoice.
         */
        public final void showMoreDialog(ChannelPage page, ShortDramaFeedBean.Item item, int pos) {
            Context context = requireContext();
            new AlertDialog.Builder(context)
                    .setTitle(item.content != null ? item.content.title : "短剧操作")
                    .setItems(new String[]{"减少此类短剧推荐 (不感兴趣)", "举报不良内容"}, (dialog, which) -> onMoreChoice(page, item, pos, context, dialog, which)).show();
        }

        /**
         * For "not interested", it reports the event and removes the row at the captured position
         * when that position is still in range, then shows a toast. The second option only shows a
         * confirmation toast.
         */
        private void onMoreChoice(ChannelPage page, ShortDramaFeedBean.Item item, int pos, Context context, DialogInterface dialog, int which) {
            if (which == 0) {
                reportEvent(page, item, "not_interested");
                if (pos >= 0 && pos < page.items.size()) {
                    page.items.remove(pos);
                    notifyItemRemoved(pos);
                    // The playing row's index follows the removal; removing the playing row plays the row taking its place.
                    if (pos < page.currentItemIndex) page.currentItemIndex--;
                    else if (pos == page.currentItemIndex && page.recyclerView != null) page.recyclerView.post(page::playCurrent);
                }
                Toast.makeText(context, "将减少此类短剧推荐", Toast.LENGTH_SHORT).show();
            } else if (which == 1) {
                Toast.makeText(context, "举报已提交，我们会尽快审核", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Pauses if playing. Resumes directly when the player is paused, prepared or buffering. In
         * any other state, such as idle, error or completed, it goes through playCurrent, which
         * rebinds and reloads the current row.
         */
        private void onTogglePlay(View v) {
            if (videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                int playState = videoView.getCurrentPlayState();
                if (playState == VideoView.STATE_PAUSED
                        || playState == VideoView.STATE_BUFFERED
                        || playState == VideoView.STATE_PREPARED
                        || playState == VideoView.STATE_BUFFERING) {
                    videoView.start();
                } else {
                    channelPage.playCurrent();
                }
            }
        }

        /**
         * Optimistic toggle: the model, icon and count change before any request. The count is
         * floored at 0, so unfavoriting at 0 stays 0. After reporting the event, it fires add or
         * remove favorite requests whose results are not observed, so the UI is never rolled back.
         */
        private void onFavoriteClick(ShortDramaFeedBean.Item item, FeedViewHolder feedHolder, View v) {
            if (item.content == null) {
                return;
            }
            boolean favorite = !item.content.isFavorite;
            item.content.isFavorite = favorite;
            feedHolder.favoriteIcon.setImageResource(favorite ? R.drawable.ic_short_drama_star_filled : R.drawable.ic_short_drama_star_outline);
            if (item.stats == null) {
                item.stats = new ShortDramaFeedBean.Stats();
            }
            item.stats.favoriteCount = Math.max(0L, item.stats.favoriteCount + (favorite ? 1 : -1));
            feedHolder.favoriteCount.setText(CountFormatter.format(item.stats.favoriteCount));
            reportEvent(channelPage, item, "favorite");

            ApiService api = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
            if (favorite) {
                api.goAddFavorite((int) item.content.id, Collections.emptyMap())
                        .subscribeOn(Schedulers.io())
                        .subscribe();
                Toast.makeText(v.getContext(), "已加入追剧列表", Toast.LENGTH_SHORT).show();
            } else {
                api.removeMovieFavorite((int) item.content.id)
                        .subscribeOn(Schedulers.io())
                        .subscribe();
                Toast.makeText(v.getContext(), "已取消追剧", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Toggles the liked tag on the clicked view, which is likeAction, and redraws icon and
         * label to match. Nothing is sent to the server.
         */
        public static void onLikeClick(FeedViewHolder feedHolder, View v) {
            boolean liked = !Boolean.TRUE.equals(v.getTag());
            v.setTag(liked);
            feedHolder.likeIcon.setImageResource(liked ? R.drawable.ic_short_drama_like_filled : R.drawable.ic_short_drama_like_outline);
            feedHolder.likeCount.setText(liked ? "29.3万" : "29.2万");
            Toast.makeText(v.getContext(), liked ? "已点赞" : "已取消点赞", Toast.LENGTH_SHORT).show();
        }

        /**
         * Content id 0 is passed when the item has no content.
         */
        public static void onShareClick(ShortDramaFeedBean.Item item, String title, View v) {
            ShortDramaShare.shareDrama(v.getContext(), title, item.content == null ? 0L : item.content.id);
        }

        public static void expandIntro(FeedViewHolder feedHolder, View v) {
            feedHolder.introCollapsed.setVisibility(View.GONE);
            feedHolder.introExpanded.setVisibility(View.VISIBLE);
        }

        public static void collapseIntro(FeedViewHolder feedHolder, View v) {
            feedHolder.introExpanded.setVisibility(View.GONE);
            feedHolder.introCollapsed.setVisibility(View.VISIBLE);
        }

        private void onWatchFullClick(ShortDramaFeedBean.Item item, View v) {
            openDetailPage(item);
        }

        private void onTitleRowClick(ShortDramaFeedBean.Item item, View v) {
            openDetailPage(item);
        }

        private void onFullscreenClick(ShortDramaFeedBean.Item item, FeedViewHolder feedHolder, View v) {
            openFullscreen(item, feedHolder);
        }

        /**
         * Picks the layout by the type from getItemViewType, so ad and drama rows are recycled in
         * separate pools.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_AD) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_short_drama_ad_feed, parent, false);
                return new AdViewHolder(v);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_short_drama_feed, parent, false);
            return new FeedViewHolder(view);
        }

        /**
         * Holds the views of an inserted ad row. Each may be missing from the layout and is
         * null-checked in bind.
         */
        public class AdViewHolder extends RecyclerView.ViewHolder {
            public final FrameLayout mediaContainer;
            public final ImageView cover;
            public final TextView badge;
            public final TextView titleView;
            public final TextView descView;
            public final TextView actionButton;
            public final View detailAction;
            public final View shareAction;

            public AdViewHolder(View itemView) {
                super(itemView);
                mediaContainer = itemView.findViewById(R.id.fl_ad_media_container);
                cover = itemView.findViewById(R.id.iv_ad_cover);
                badge = itemView.findViewById(R.id.tv_ad_badge);
                titleView = itemView.findViewById(R.id.tv_ad_title);
                descView = itemView.findViewById(R.id.tv_ad_desc);
                actionButton = itemView.findViewById(R.id.btn_ad_action);
                detailAction = itemView.findViewById(R.id.ll_ad_action_detail);
                shareAction = itemView.findViewById(R.id.ll_ad_action_share);
            }

            /**
             * Text falls back from the item content, which loadFeed filled from the placement, to
             * the placement itself, then to fixed text. The cover prefers the placement URL. The
             * row, action button and detail action all share one click handler.
             */
            public void bind(ShortDramaFeedBean.Item item) {
                if (item == null || item.adPlacement == null) {
                    return;
                }
                ClientAdPlacement placement = item.adPlacement;
                if (badge != null) {
                    badge.setText(!TextUtils.isEmpty(placement.getBadge()) ? placement.getBadge() : "广告");
                }
                if (titleView != null) {
                    String rawTitle = item.content != null && !TextUtils.isEmpty(item.content.title)
                            ? item.content.title
                            : (!TextUtils.isEmpty(placement.getTitle()) ? placement.getTitle() : "精选热门推荐");
                    titleView.setText(rawTitle);
                }
                if (descView != null) {
                    String rawDesc = item.content != null && !TextUtils.isEmpty(item.content.intro)
                            ? item.content.intro
                            : "点击查看最新独家推荐与精彩活动";
                    descView.setText(rawDesc);
                }
                String coverUrl = !TextUtils.isEmpty(placement.getCoverUrl()) ? placement.getCoverUrl() :
                        (item.content != null ? item.content.coverImg : "");
                if (cover != null && !TextUtils.isEmpty(coverUrl)) {
                    Glide.with(itemView.getContext())
                            .load(coverUrl)
                            .placeholder(R.color.black)
                            .centerCrop()
                            .into(cover);
                }

                View.OnClickListener clickListener = v -> onAdClick(placement, v);
                itemView.setOnClickListener(clickListener);
                if (actionButton != null) {
                    actionButton.setOnClickListener(clickListener);
                }
                if (detailAction != null) {
                    detailAction.setOnClickListener(clickListener);
                }
                if (shareAction != null) {
                    shareAction.setOnClickListener(v -> onAdShare(placement, v));
                }
            }

            /**
             * The click event is reported even when the fragment has no activity; only the click
             * handling itself needs one.
             */
            private void onAdClick(ClientAdPlacement placement, View v) {
                UnifiedAdManager.reportEvent(placement.readCode(), "click", 0, "");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UnifiedAdManager.handleAdClick(activity, placement);
                }
            }

            /**
             * Shares the placement's share text through the system chooser as plain text.
             */
            private void onAdShare(ClientAdPlacement placement, View v) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, placement.getShareText());
                shareIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(shareIntent, "分享"));
            }
        }

        /**
         * Caches every view of a drama row once per holder. Views that some layouts may omit are
         * null-checked by the code using them. seekDragging is per holder because each row has its
         * own progress bar.
         */
        public class FeedViewHolder extends RecyclerView.ViewHolder {

            public final FrameLayout videoContainer;
            public final ImageView cover;
            public final ImageView playPauseIcon;
            public final View errorLayout;
            public final View retryButton;
            public final LinearLayout bottomInfo;
            public final LinearLayout titleRow;
            public final TextView titleView;
            public final LinearLayout genreBar;
            public final View introCollapsed;
            public final TextView introText;
            public final TextView expandButton;
            public final View introExpanded;
            public final TextView introFullText;
            public final TextView collapseButton;
            public final LinearLayout watchFullButton;
            public final TextView watchFullText;
            public final ImageView watchFullIcon;
            public final ShortDramaProgressBar progressBar;
            public boolean seekDragging = false;
            public final TextView dragTimeBubble;
            public final TextView trialBubble;
            public final View fullscreenWatchButton;
            public final View rightActionBar;
            public final View metaInfo;
            public final LinearLayout favoriteAction;
            public final ImageView favoriteIcon;
            public final TextView favoriteCount;
            public final LinearLayout commentAction;
            public final ImageView commentIcon;
            public final TextView commentCount;
            public final LinearLayout likeAction;
            public final ImageView likeIcon;
            public final TextView likeCount;
            public final LinearLayout shareAction;
            public final LinearLayout moreAction;

            public FeedViewHolder(View itemView) {
                super(itemView);
                videoContainer = itemView.findViewById(R.id.fl_video_container);
                cover = itemView.findViewById(R.id.iv_cover);
                playPauseIcon = itemView.findViewById(R.id.iv_play_pause_icon);
                errorLayout = itemView.findViewById(R.id.layout_video_error);
                retryButton = itemView.findViewById(R.id.btn_error_retry);
                bottomInfo = itemView.findViewById(R.id.ll_bottom_info_container);
                titleRow = itemView.findViewById(R.id.ll_title_row);
                titleView = itemView.findViewById(R.id.tv_drama_title);
                genreBar = itemView.findViewById(R.id.ll_genre_bar);
                introCollapsed = itemView.findViewById(R.id.ll_intro_collapsed);
                introText = itemView.findViewById(R.id.tv_drama_intro);
                expandButton = itemView.findViewById(R.id.tv_btn_expand);
                introExpanded = itemView.findViewById(R.id.ll_intro_expanded);
                introFullText = itemView.findViewById(R.id.tv_drama_intro_full);
                collapseButton = itemView.findViewById(R.id.tv_btn_collapse);
                watchFullButton = itemView.findViewById(R.id.btn_watch_full_series);
                watchFullText = itemView.findViewById(R.id.tv_watch_full_series);
                watchFullIcon = itemView.findViewById(R.id.iv_watch_full_series_icon);
                progressBar = itemView.findViewById(R.id.pb_video_progress);
                dragTimeBubble = itemView.findViewById(R.id.tv_drag_time_bubble);
                trialBubble = itemView.findViewById(R.id.tv_trial_bubble);
                fullscreenWatchButton = itemView.findViewById(R.id.btn_fullscreen_watch);
                rightActionBar = itemView.findViewById(R.id.ll_right_action_bar);
                metaInfo = itemView.findViewById(R.id.ll_video_meta_info);
                favoriteAction = itemView.findViewById(R.id.ll_action_favorite);
                favoriteIcon = itemView.findViewById(R.id.iv_action_favorite);
                favoriteCount = itemView.findViewById(R.id.tv_favorite_count);
                commentAction = itemView.findViewById(R.id.ll_action_comment);
                commentIcon = itemView.findViewById(R.id.iv_action_comment);
                commentCount = itemView.findViewById(R.id.tv_comment_label);
                likeAction = itemView.findViewById(R.id.ll_action_like);
                likeIcon = itemView.findViewById(R.id.iv_action_like);
                likeCount = itemView.findViewById(R.id.tv_like_count);
                shareAction = itemView.findViewById(R.id.ll_action_share);
                moreAction = itemView.findViewById(R.id.ll_action_more);
            }
        }

        /**
         * Rebuilds the chip row on each bind, clearing chips from a previous item first. Names
         * come from extendedCategoryNames, trimmed and de-duplicated in order; if none, subTitle
         * is split instead; if still none, one fixed chip is shown. For example, subTitle "Romance
         * / Revenge, Romance" yields Romance and Revenge.
         */
        public final void showGenreChips(FeedViewHolder feedHolder, ShortDramaFeedBean.Item item) {
            if (feedHolder.genreBar == null) {
                return;
            }
            feedHolder.genreBar.removeAllViews();
            List<String> genres = new ArrayList<>();
            if (item.content != null && item.content.extendedCategoryNames != null) {
                for (String name : item.content.extendedCategoryNames) {
                    if (!TextUtils.isEmpty(name)) {
                        String trimmed = name.trim();
                        if (!genres.contains(trimmed)) {
                            genres.add(trimmed);
                        }
                    }
                }
            }
            if (genres.isEmpty() && item.content != null && !TextUtils.isEmpty(item.content.subTitle)) {
                // Splits on runs of commas, slashes, middle dots and whitespace.
                for (String segment : item.content.subTitle.trim().split("[,/·\\s]+")) {
                    if (!TextUtils.isEmpty(segment)) {
                        String trimmed = segment.trim();
                        if (!genres.contains(trimmed)) {
                            genres.add(trimmed);
                        }
                    }
                }
            }
            if (genres.isEmpty()) {
                genres.add("短剧");
            }

            Context context = feedHolder.itemView.getContext();
            int gap = dpToPx(6);
            int hPadding = dpToPx(8);
            int vPadding = dpToPx(3);
            for (int i = 0; i < genres.size(); i++) {
                TextView chip = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The start margin goes on every chip but the first, so gaps fall only between
                // chips.
                if (i > 0) {
                    params.setMarginStart(gap);
                }
                chip.setLayoutParams(params);
                chip.setBackgroundResource(R.drawable.bg_short_drama_genre_chip);
                chip.setPadding(hPadding, vPadding, hPadding, vPadding);
                chip.setTextColor(Color.WHITE);
                chip.setTextSize(11);
                chip.setText(genres.get(i));
                feedHolder.genreBar.addView(chip);
            }
            feedHolder.genreBar.setVisibility(View.VISIBLE);
        }

        /**
         * Every bind resets to the collapsed view with the same text in both views. Expand and
         * collapse are only wired when the text is longer than 22 characters: a 30-character intro
         * gets the expand button, while a 10-character one has it hidden and its listeners
         * cleared, so a recycled holder keeps no stale toggle.
         */
        public final void setIntro(FeedViewHolder feedHolder, String intro) {
            if (feedHolder.introCollapsed == null || feedHolder.introExpanded == null) {
                return;
            }
            feedHolder.introCollapsed.setVisibility(View.VISIBLE);
            feedHolder.introExpanded.setVisibility(View.GONE);
            feedHolder.introText.setText(intro);
            feedHolder.introFullText.setText(intro);
            if (!TextUtils.isEmpty(intro) && intro.length() > 22) {
                feedHolder.expandButton.setVisibility(View.VISIBLE);
                View.OnClickListener expandListener = v -> expandIntro(feedHolder, v);
                feedHolder.expandButton.setOnClickListener(expandListener);
                feedHolder.introCollapsed.setOnClickListener(expandListener);
                View.OnClickListener collapseListener = v -> collapseIntro(feedHolder, v);
                feedHolder.collapseButton.setOnClickListener(collapseListener);
                feedHolder.introExpanded.setOnClickListener(collapseListener);
            } else {
                feedHolder.expandButton.setVisibility(View.GONE);
                feedHolder.expandButton.setOnClickListener(null);
                feedHolder.introCollapsed.setOnClickListener(null);
                feedHolder.introExpanded.setOnClickListener(null);
            }
        }

        /**
         * Rounds by adding 0.5 before truncating: 6 dp at density 2.625 is 15.75 + 0.5 = 16.25,
         * giving 16 px. Without a context, the value is dp times 3.
         */
        public final int dpToPx(float dp) {
            return (int) (getContext() == null ? dp * 3f
                    : (dp * getContext().getResources().getDisplayMetrics().density + 0.5f));
        }

        /**
         * Converts milliseconds to mm:ss, or hh:mm:ss from one hour. For example, 95000 ms gives
         * "01:35", 3725000 ms gives 62 minutes and 5 seconds, shown as "01:02:05", and zero or
         * negative values give "00:00".
         */
        public final String formatDuration(long millis) {
            if (millis <= 0) {
                return "00:00";
            }
            long seconds = millis / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            long hours = minutes / 60;
            if (hours > 0) {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes % 60, seconds);
            }
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Rebuilds channels and channelPages from config, discarding all earlier page state. Disabled
     * tabs, tabs missing a key or title, category tabs without a positive id and unknown types are
     * skipped. A parse error keeps the tabs read so far; an empty result falls back to one
     * recommend tab. currentIndex is chosen here before the pager exists.
     */
    public final void loadTabs() {
        channels.clear();
        channelPages.clear();
        String tabKey = "recommend";
        try {
            String navText = AppConfigStore.getConfigValue("short_drama");
            if (!TextUtils.isEmpty(navText)) {
                org.json.JSONObject nav = new org.json.JSONObject(navText);
                tabKey = nav.optString("defaultTabKey", "recommend");
                org.json.JSONArray tabs = nav.optJSONArray("tabs");
                if (tabs != null) {
                    for (int i = 0; i < tabs.length(); i++) {
                        org.json.JSONObject tabObject = tabs.optJSONObject(i);
                        // A tab without an "enabled" field counts as enabled.
                        if (tabObject == null || !tabObject.optBoolean("enabled", true)) {
                            continue;
                        }
                        String key = tabObject.optString("key", "").trim();
                        String title = tabObject.optString("title", "").trim();
                        String type = tabObject.optString("type", "").trim();
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(title)) {
                            continue;
                        }
                        if ("recommend".equals(type)) {
                            channels.add(new ChannelTab(key, title, null));
                        } else if ("category".equals(type)) {
                            long categoryId = tabObject.optLong("categoryId", 0);
                            if (categoryId > 0) {
                                channels.add(new ChannelTab(key, title, categoryId));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached also after a parse error, so the fragment always has at least one tab and page.
        if (channels.isEmpty()) {
            channels.add(new ChannelTab("recommend", "推荐", null));
        }

        int defaultIndex = 0;
        for (int i = 0; i < channels.size(); i++) {
            ChannelTab channel = channels.get(i);
            channelPages.add(new ChannelPage(channel, i));
            // No break, so with duplicate keys the last match wins; an unmatched default key
            // leaves index 0.
            if (channel.key.equals(tabKey)) {
                defaultIndex = i;
            }
        }
        currentIndex = defaultIndex;
        buildTabs();
    }

    /**
     * Each tab is a vertical LinearLayout whose child 0 is the title and child 1 the indicator;
     * updateTabStyles depends on that order. Active tabs use 18 sp bold opaque white, inactive
     * ones 16 sp normal white at alpha 0xB3. The layout update is posted because tab widths are
     * unknown until layout.
     */
    public final void buildTabs() {
        if (tabContainer == null || getContext() == null) {
            return;
        }
        tabContainer.removeAllViews();
        tabViews.clear();
        for (int i = 0; i < channels.size(); i++) {
            ChannelTab channel = channels.get(i);
            boolean active = i == currentIndex;
            LinearLayout tabContainerView = new LinearLayout(requireContext());
            tabContainerView.setGravity(Gravity.CENTER);
            tabContainerView.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(requireContext());
            textView.setText(channel.title);
            textView.setTextSize(active ? 18 : 16);
            textView.setTextColor(active ? Color.WHITE : 0xB3FFFFFF);
            textView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setPadding(dp(8), dp(5), dp(8), dp(4));
            textView.setShadowLayer(dp(2), 0, dp(1), 0x99000000);
            // A per-iteration copy that the click lambda captures, so each tab selects its own
            // index.
            int index = i;
            textView.setOnClickListener(v -> onTabClick(index, v));
            tabContainerView.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            View indicator = new View(requireContext());
            indicator.setBackgroundResource(R.drawable.bg_short_drama_tab_indicator);
            indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(20), dp(3));
            indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
            tabContainerView.addView(indicator, indicatorParams);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, dp(2), 0);
            tabContainer.addView(tabContainerView, params);
            tabViews.add(tabContainerView);
        }
        if (tabScrollView != null) {
            tabScrollView.post(this::updateTabLayout);
            scrollTabIntoView(currentIndex);
        }
    }

    /**
     * Switches the tab strip between two modes: centered and wrapped when there are at most 3 tabs
     * that fit, otherwise full width and left-aligned with a right margin for the right-hand
     * buttons. It runs again after the strip's next layout until the strip has a width. Layout
     * params are reassigned only when a value changed, which avoids extra layout passes from the
     * scroll listener.
     */
    public final void updateTabLayout() {
        if (tabScrollView == null || tabContainer == null || getContext() == null) {
            return;
        }
        if (!tabScrollView.isLaidOut() || tabScrollView.getWidth() == 0) {
            // Waits for the strip's next layout: re-posting at once spun the main thread while the
            // tab stayed hidden (the main screen creates it hidden).
            tabScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(ShortDramaFragment.this::updateTabLayout);
                }
            });
            return;
        }
        int contentWidth = measureTabsWidth();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int rightWidth = rightButtons != null && rightButtons.getWidth() > 0
                ? rightButtons.getWidth() : dp(50);
        // Room is reserved on both sides so centered tabs stay visually centered. With a 1080 px
        // screen, 150 px of right buttons and density 2.625, 1080 - 300 - 42 leaves 738 px.
        int availableWidth = screenWidth - (rightWidth * 2) - dp(16);
        boolean shouldCenter = channels.size() <= 3 && contentWidth <= availableWidth;

        ViewGroup.LayoutParams layoutParamsRaw = tabScrollView.getLayoutParams();
        // Both modes need FrameLayout params to set gravity and margin; any other parent leaves
        // the strip unchanged.
        if (!(layoutParamsRaw instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParamsRaw;
        boolean changed = false;
        if (shouldCenter) {
            if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                changed = true;
            }
            if (lp.gravity != Gravity.CENTER) {
                lp.gravity = Gravity.CENTER;
                changed = true;
            }
            if (lp.rightMargin != 0) {
                lp.rightMargin = 0;
                changed = true;
            }
            if (changed) {
                tabScrollView.setLayoutParams(lp);
            }
            tabContainer.setGravity(Gravity.CENTER);
            tabScrollView.setPadding(0, 0, 0, 0);
            if (tabMoreButton != null) {
                tabMoreButton.setVisibility(View.GONE);
            }
            tabScrollView.scrollTo(0, 0);
        } else {
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                changed = true;
            }
            if (lp.gravity != (Gravity.START | Gravity.CENTER_VERTICAL)) {
                lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                changed = true;
            }
            if (lp.rightMargin != rightWidth) {
                lp.rightMargin = rightWidth;
                changed = true;
            }
            if (changed) {
                tabScrollView.setLayoutParams(lp);
            }
            tabContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tabScrollView.setPadding(dp(12), 0, dp(4), 0);
            // The more button shows only while the tabs overflow and the strip can still scroll
            // right, so it disappears at the right end.
            boolean canScroll = contentWidth > screenWidth - rightWidth;
            boolean canScrollRight = tabScrollView.canScrollHorizontally(1);
            boolean showMore = canScroll && canScrollRight;
            if (tabMoreButton != null && tabMoreButton.getVisibility() != (showMore ? View.VISIBLE : View.GONE)) {
                tabMoreButton.setVisibility(showMore ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void onTabClick(int index, View view) {
        selectTab(index);
    }

    /**
     * Tab clicks go through the ViewPager, so a click and a swipe share the same switchToPage
     * path.
     */
    public final void selectTab(int targetIndex) {
        if (targetIndex < 0 || targetIndex >= channelPages.size()) {
            return;
        }
        if (targetIndex == currentIndex) {
            return;
        }
        // The page change callback performs the actual switch
        if (viewPager != null) {
            viewPager.setCurrentItem(targetIndex, true);
        }
    }

    /**
     * Order matters: the old page's dwell, player pause, detach and cover happen while
     * currentIndex still points at it, and the ticker stops. currentIndex must change before
     * loadFeed or playCurrent, since both act only when the page index equals it. A loaded but
     * empty page gets neither.
     */
    public final void switchToPage(int index) {
        if (index < 0 || index >= channelPages.size()) {
            return;
        }
        if (index == currentIndex) {
            return;
        }

        ChannelPage oldPage = getCurrentPage();
        if (oldPage != null) {
            oldPage.reportDwell();
            if (videoView != null) {
                videoView.pause();
                // Detaching clears the old row's container; bindSnapView later adds the player to
                // the new row.
                ViewParent parent = videoView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(videoView);
                }
            }
            oldPage.showCover();
        }
        stopProgressTicker();

        currentIndex = index;
        updateTabStyles(index);

        ChannelPage newPage = getCurrentPage();
        if (newPage != null) {
            if (!newPage.loaded) {
                newPage.loadFeed();
            } else if (!newPage.items.isEmpty()) {
                newPage.playCurrent();
            }
        }
    }

    /**
     * Restyles existing tab views in place instead of rebuilding them. Containers with fewer than
     * two children are skipped because the code relies on the title-then-indicator order.
     */
    public final void updateTabStyles(int activeIndex) {
        if (tabContainer == null || getContext() == null) {
            return;
        }
        for (int i = 0; i < tabViews.size(); i++) {
            LinearLayout tabContainerView = tabViews.get(i);
            if (tabContainerView.getChildCount() < 2) {
                continue;
            }
            TextView textView = (TextView) tabContainerView.getChildAt(0);
            View indicator = tabContainerView.getChildAt(1);
            boolean active = i == activeIndex;
            textView.setTextSize(active ? 18 : 16);
            textView.setTextColor(active ? Color.WHITE : 0xB3FFFFFF);
            textView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        scrollTabIntoView(activeIndex);
    }

    /**
     * Skipped for 3 tabs or fewer, which updateTabLayout may center without scrolling. Centering
     * is posted so view positions are known.
     */
    public final void scrollTabIntoView(int index) {
        if (tabScrollView == null || index < 0 || index >= tabViews.size() || channels.size() <= 3) {
            return;
        }
        View tabView = tabViews.get(index);
        tabScrollView.post(() -> centerTab(tabView));
    }

    /**
     * Scrolls so the tab sits in the middle of the strip. A tab at left 600 with width 120 in a
     * 900 px strip gives 600 - 390 = 210, and negative results clamp to 0.
     */
    private void centerTab(View view) {
        int scrollX = view.getLeft() - (tabScrollView.getWidth() - view.getWidth()) / 2;
        tabScrollView.smoothScrollTo(Math.max(0, scrollX), 0);
        updateTabLayout();
    }

    /**
     * Sums each tab's width plus its horizontal margins. Tabs not laid out yet are measured with
     * an unconstrained width and an exact 44 dp height, so the result is usable from a posted call
     * right after buildTabs.
     */
    public final int measureTabsWidth() {
        if (tabContainer == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View child = tabContainer.getChildAt(i);
            int childWidth = child.getWidth();
            if (childWidth == 0) {
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(dp(44), View.MeasureSpec.EXACTLY));
                childWidth = child.getMeasuredWidth();
            }
            width += childWidth;
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                width += params.leftMargin + params.rightMargin;
            }
        }
        return width;
    }

    /**
     * Rounds to the nearest pixel: 160 dp at density 2.75 is 440 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Makes the row at position the active one. An ad row pauses the player and reports an
     * exposure each time it is bound. For a drama row, the player moves into the row's container,
     * then one of three paths runs: locked with no trial shows the cover and the unlock dialog; a
     * playable URL restarts the player, reports "play", starts the ticker and preloads the next
     * row; no URL releases the player and shows the cover, plus the dialog if locked.
     */
    public final void bindSnapView(ChannelPage page, int position, @NonNull View snapView) {
        if (page == null || position < 0 || position >= page.items.size()) {
            return;
        }
        ShortDramaFeedBean.Item item = page.items.get(position);
        if (item != null && item.isAd) {
            if (videoView != null) {
                videoView.pause();
            }
            if (item.adPlacement != null) {
                UnifiedAdManager.reportEvent(item.adPlacement.readCode(), "exposure", 0, "");
            }
            return;
        }

        ViewGroup videoContainer = snapView.findViewById(R.id.fl_video_container);
        View errorLayout = snapView.findViewById(R.id.layout_video_error);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }

        if (videoContainer != null && videoView != null) {
            ViewParent parent = videoView.getParent();
            // The player is re-parented only when it sits elsewhere, since adding a view that
            // already has a parent throws.
            if (parent != videoContainer) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(videoView);
                }
                videoContainer.addView(videoView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        // Blocked only when the item cannot play and has no trial time. With trial seconds left it
        // plays, and tickProgress stops it when the trial runs out.
        if (item.access != null && !item.access.canPlay && item.access.getPlayableTrialSeconds() == 0L) {
            if (videoView != null) {
                videoView.pause();
                videoView.release();
            }
            ImageView coverView = snapView.findViewById(R.id.iv_cover);
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            showTrialDialog(item);
            return;
        }

        String url = item.playUrl;
        if (TextUtils.isEmpty(url) && item.firstEpisode != null) {
            url = item.firstEpisode.playUrl;
        }
        // The player is always released and restarted here, even when url equals currentPlayUrl,
        // so rebinding a row starts its stream from the beginning.
        if (!TextUtils.isEmpty(url) && videoView != null) {
            currentPlayUrl = url;
            videoView.release();
            videoView.setUrl(url);
            videoView.start();
            reportEvent(page, item, "play");
            startProgressTicker();
            // Preloads the following row. When position is the last row, getPlayUrlAt returns null
            // and nothing is preloaded.
            preloadNext(page, position + 1);
            return;
        }

        if (videoView != null) {
            videoView.pause();
            videoView.release();
        }
        ImageView coverView = snapView.findViewById(R.id.iv_cover);
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
        }

        if (item.access != null && !item.access.canPlay) {
            showTrialDialog(item);
        }
    }

    /**
     * Mirrors player state onto the current row's overlays. The row is found by position only; if
     * it is not laid out, the state change leaves no visible trace there.
     */
    public final void onPlayState(int state) {
        ChannelPage page = getCurrentPage();
        if (page == null || page.currentItemIndex < 0 || page.items.isEmpty()) {
            return;
        }
        if (page.recyclerView == null) {
            return;
        }
        View snapView = null;
        if (page.layoutManager != null) {
            snapView = page.layoutManager.findViewByPosition(page.currentItemIndex);
        }
        if (snapView == null) {
            RecyclerView.ViewHolder vh = page.recyclerView.findViewHolderForAdapterPosition(page.currentItemIndex);
            if (vh != null) {
                snapView = vh.itemView;
            }
        }
        if (snapView == null) {
            return;
        }
        ImageView iv_cover = snapView.findViewById(R.id.iv_cover);
        ImageView iv_play_pause_icon = snapView.findViewById(R.id.iv_play_pause_icon);
        View layout_video_error = snapView.findViewById(R.id.layout_video_error);
        View btn_error_retry = snapView.findViewById(R.id.btn_error_retry);
        ShortDramaProgressBar pb_video_progress = snapView.findViewById(R.id.pb_video_progress);
        View btn_fullscreen_watch = snapView.findViewById(R.id.btn_fullscreen_watch);

        // Once the first frame can show, the cover, pause icon and error overlay are hidden and
        // the ticker starts. Outside fullscreen, landscape videos use the default scale and
        // portrait ones are center-cropped to fill the row.
        if (state == VideoView.STATE_PREPARED || state == VideoView.STATE_PLAYING) {
            startProgressTicker();
            if (iv_cover != null) {
                iv_cover.setVisibility(View.GONE);
            }
            if (iv_play_pause_icon != null) {
                iv_play_pause_icon.setVisibility(View.GONE);
            }
            if (layout_video_error != null) {
                layout_video_error.setVisibility(View.GONE);
            }
            if (pb_video_progress != null) {
                pb_video_progress.setState(ShortDramaProgressBar.STATE_IDLE);
            }
            if (videoView != null) {
                int[] size = videoView.getVideoSize();
                boolean isHorizontalVideo = size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 && size[0] > size[1];
                if (btn_fullscreen_watch != null) {
                    btn_fullscreen_watch.setVisibility(isHorizontalVideo ? View.VISIBLE : View.GONE);
                }
                if (!videoView.isFullScreen()) {
                    videoView.setScreenScaleType(isHorizontalVideo
                            ? VideoView.SCREEN_SCALE_DEFAULT : VideoView.SCREEN_SCALE_CENTER_CROP);
                }
            }
        } else if (state == VideoView.STATE_PAUSED) {
            // Pausing forces a progress save and stops the ticker, so the bar freezes at the
            // paused position.
            saveProgress(true);
            stopProgressTicker();
            if (iv_play_pause_icon != null) {
                iv_play_pause_icon.setVisibility(View.VISIBLE);
            }
            if (pb_video_progress != null) {
                pb_video_progress.setState(ShortDramaProgressBar.STATE_PAUSED);
            }
            if (btn_fullscreen_watch != null && videoView != null) {
                int[] size = videoView.getVideoSize();
                boolean isHorizontalVideo = size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 && size[0] > size[1];
                btn_fullscreen_watch.setVisibility(isHorizontalVideo ? View.VISIBLE : View.GONE);
            }
        } else if (state == VideoView.STATE_ERROR) {
            // The retry button is wired here rather than in onBindViewHolder, so it replays the
            // page that owned the failed stream.
            stopProgressTicker();
            if (iv_cover != null) {
                iv_cover.setVisibility(View.VISIBLE);
            }
            if (iv_play_pause_icon != null) {
                iv_play_pause_icon.setVisibility(View.GONE);
            }
            if (layout_video_error != null) {
                layout_video_error.setVisibility(View.VISIBLE);
                if (btn_error_retry != null) {
                    btn_error_retry.setOnClickListener(v -> onErrorRetry(layout_video_error, page, v));
                }
            }
            if (getContext() != null) {
                Toast.makeText(getContext(), "视频连接失败，若开启海外代理或VPN请尝试关闭后重试", Toast.LENGTH_LONG).show();
            }
        } else if (state == VideoView.STATE_PLAYBACK_COMPLETED) {
            // Shares completeReported with the 85% rule in tickProgress, so "complete" is sent
            // once. openFullscreen turns looping off, so completion in fullscreen leads into
            // onFullscreenEpisodeComplete's episode auto-advance.
            stopProgressTicker();
            if (!page.completeReported) {
                page.completeReported = true;
                ShortDramaFeedBean.Item item = page.items.get(page.currentItemIndex);
                reportEvent(page, item, "complete");
            }
            if (videoView != null && videoView.isFullScreen()) {
                onFullscreenEpisodeComplete();
            }
        }
    }

    /**
     * Pauses playback, which also forces a progress save, reports "detail" on the selected page,
     * then opens the player screen. The cover falls back to the profile portrait, the episode
     * count follows the same currentEpisodes-first rule as the feed rows, and the URL follows the
     * same item-then-first-episode order as bindSnapView.
     */
    public final void openDetailPage(ShortDramaFeedBean.Item item) {
        if (item == null || item.content == null || !isAdded()) {
            return;
        }
        pausePlayback();
        ChannelPage page = getCurrentPage();
        if (page != null) {
            reportEvent(page, item, "detail");
        }
        String coverUrl = !TextUtils.isEmpty(item.content.coverImg)
                ? item.content.coverImg : (item.profile != null ? item.profile.portraitCover : "");
        int episodeTotal = item.content.currentEpisodes > 0
                ? item.content.currentEpisodes : item.content.episodeTotal;
        long firstEpisodeId = item.firstEpisode != null ? item.firstEpisode.id : 0L;
        String url = item.playUrl;
        if (TextUtils.isEmpty(url) && item.firstEpisode != null) {
            url = item.firstEpisode.playUrl;
        }
        ShortDramaPlayerActivity.start(requireContext(), item.content.id, item.content.title, coverUrl,
                episodeTotal, firstEpisodeId, url);
    }

    /**
     * Runs when a fullscreen episode completes. It force-saves that episode's progress, then
     * advances to the next one. The local episodeIndex holds the episode
     * index from the controller. With cached details it plays episodes[episodeIndex + 1]; from
     * episode index 2 of 10 it plays index 3, titled "第4集" if unnamed. With a cache hit on the
     * last episode it stops without fetching.
     */
    public final void onFullscreenEpisodeComplete() {
        if (videoView == null || landscapeController == null || !videoView.isFullScreen()) {
            return;
        }
        ShortDramaFeedBean.Item item = landscapeController.getCurrentItem();
        if (item == null || item.content == null) {
            return;
        }
        long dramaId = item.content.id;
        int episodeIndex = landscapeController.getCurrentEpisodeIndex();

        // Save the finished episode's progress
        reportProgress(item, videoView.getCurrentPosition(), videoView.getDuration(), true);

        // Check if we have cached detail with episodes for auto-next
        ShortDramaDetailBean cachedDetail = detailCache.get(dramaId);
        // A cache hit always returns at the end of this block, whether or not a next episode was
        // played.
        if (cachedDetail != null && cachedDetail.episodes != null && !cachedDetail.episodes.isEmpty()) {
            int nextIndex = episodeIndex + 1;
            if (nextIndex < cachedDetail.episodes.size()) {
                ShortDramaFeedBean.Episode nextEp = cachedDetail.episodes.get(nextIndex);
                if (nextEp != null && !TextUtils.isEmpty(nextEp.playUrl)) {
                    landscapeController.setCurrentEpisodeIndex(nextIndex);
                    String epTitle = !TextUtils.isEmpty(nextEp.displayName)
                            ? nextEp.displayName : "第" + (nextIndex + 1) + "集";
                    landscapeController.showEpisodeTitle(nextIndex, epTitle);
                    currentPlayUrl = nextEp.playUrl;
                    videoView.release();
                    videoView.setUrl(nextEp.playUrl);
                    videoView.start();
                    startProgressTicker();

                    // Remember the episode on the feed item
                    item.firstEpisode = nextEp;
                    // The new episode is written onto the feed item because reportProgress and
                    // sendEvent read firstEpisode for the episode id, and the row replays it on
                    // rebind.
                    item.playUrl = nextEp.playUrl;

                    if (getContext() != null) {
                        Toast.makeText(getContext(), "已自动播放 " + epTitle, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return;
        }

        // No cached detail, fetch from API if we have multiple episodes
        int totalEps = landscapeController.getTotalEpisodes();
        // Without cached details, it fetches only when the controller reports more than one
        // episode and a next one exists. After the fetch it checks again that the player is still
        // fullscreen, since the user may have left meanwhile.
        int nextIndex = episodeIndex + 1;
        if (totalEps > 1 && nextIndex < totalEps) {
            Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                    .getShortDramaDetail(dramaId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseResult<ShortDramaDetailBean>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseResult<ShortDramaDetailBean> r) {
                            if (r != null && r.isSuccess() && r.getData() != null) {
                                ShortDramaDetailBean detail = r.getData();
                                detailCache.put(dramaId, detail);
                                if (landscapeController != null) {
                                    landscapeController.setEpisodes(detail.episodes, detail.access);
                                }

                                // After caching, auto-play next episode
                                if (videoView != null && videoView.isFullScreen()
                                        && detail.episodes != null && nextIndex < detail.episodes.size()) {
                                    ShortDramaFeedBean.Episode nextEp = detail.episodes.get(nextIndex);
                                    if (nextEp != null && !TextUtils.isEmpty(nextEp.playUrl)) {
                                        if (landscapeController != null) {
                                            landscapeController.setCurrentEpisodeIndex(nextIndex);
                                            String epTitle = !TextUtils.isEmpty(nextEp.displayName)
                                                    ? nextEp.displayName : "第" + (nextIndex + 1) + "集";
                                            landscapeController.showEpisodeTitle(nextIndex, epTitle);
                                        }
                                        currentPlayUrl = nextEp.playUrl;
                                        videoView.release();
                                        videoView.setUrl(nextEp.playUrl);
                                        videoView.start();
                                        startProgressTicker();
                                        item.firstEpisode = nextEp;
                                        item.playUrl = nextEp.playUrl;

                                        if (getContext() != null) {
                                            Toast.makeText(getContext(),
                                                    "已自动播放第 " + (nextIndex + 1) + " 集", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Returns null for an out-of-range index, which happens after onDestroyView empties
     * channelPages, so callers check the result.
     */
    @Nullable
    public final ChannelPage getCurrentPage() {
        if (currentIndex >= 0 && currentIndex < channelPages.size()) {
            return channelPages.get(currentIndex);
        }
        return null;
    }

    private void onSearchClick(View view) {
        startActivity(new Intent(requireContext(), SeekActivity.class));
    }

    /**
     * Reads nav.pageHeaderNav.short_drama.searchEnabled. Missing config, missing objects, a
     * missing flag or invalid JSON all count as enabled.
     */
    public final boolean isSearchEnabled() {
        try {
            String navText = AppConfigStore.getConfigValue("nav");
            if (TextUtils.isEmpty(navText)) {
                return true;
            }
            org.json.JSONObject nav = new org.json.JSONObject(navText);
            org.json.JSONObject pageHeaderNav = nav.optJSONObject("pageHeaderNav");
            org.json.JSONObject shortDramaNav = pageHeaderNav == null ? null
                    : pageHeaderNav.optJSONObject("short_drama");
            return shortDramaNav == null || shortDramaNav.optBoolean("searchEnabled", true);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Creates the shared player once. Feed mode uses center crop and looping, and fullscreen
     * changes both temporarily. Play-state changes are forwarded to onPlayState.
     */
    public final void initPlayer() {
        if (videoView == null) {
            videoView = new VideoView(requireContext());
            videoView.setPlayerFactory(PlayerFactoryProvider.create());
            videoView.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
            videoView.setLooping(true);
            videoView.addOnStateChangeListener(new VideoView.OnStateChangeListener() {

                @Override
                public void onPlayStateChanged(int playState) {
                    onPlayState(playState);
                }

                @Override
                public void onPlayerStateChanged(int playerState) {
                }
            });
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_short_drama;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_short_drama_channels);
        header = view.findViewById(R.id.fl_short_drama_header);
        tabContainer = view.findViewById(R.id.ll_short_drama_tabs);
        tabScrollView = view.findViewById(R.id.hsv_short_drama_tabs);
        rightButtons = view.findViewById(R.id.ll_short_drama_right_buttons);
        tabMoreButton = view.findViewById(R.id.iv_short_drama_tab_more);
        ImageView searchButton = view.findViewById(R.id.iv_short_drama_search);
        if (tabMoreButton != null) {
            tabMoreButton.setOnClickListener(this::onTabMoreClick);
        }
        if (tabScrollView != null) {
            tabScrollView.setOnScrollChangeListener(this::onTabScrollChanged);
        }

        if (searchButton != null) {
            boolean searchEnabled = isSearchEnabled();
            searchButton.setVisibility(searchEnabled ? View.VISIBLE : View.GONE);
            if (searchEnabled) {
                searchButton.setOnClickListener(this::onSearchClick);
            }
        }
        // The player must exist before loadTabs and the adapter, since binding a loaded page may
        // start playback right away.
        initPlayer();
        loadTabs();

        pagerAdapter = new ShortDramaChannelPagerAdapter();
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(pagerAdapter);
        // All channel pages stay attached offscreen, with at least one, so pages keep their scroll
        // position and do not rebind on every swipe.
        viewPager.setOffscreenPageLimit(Math.max(1, channels.size()));
        // The pager jumps to the default tab without animation before the callback below is
        // registered; currentIndex already matches, so no switchToPage runs for the initial tab.
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swipes and selectTab both arrive here; positions equal to currentIndex are
                // ignored so the initial jump and repeats do nothing.
                if (position != currentIndex) {
                    switchToPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // When the pager settles, the current page restarts playback only if the player is
                // neither playing nor preparing, which covers tab switches where the new row was
                // not ready earlier.
                if (state != ViewPager2.SCROLL_STATE_IDLE) {
                    return;
                }
                ChannelPage page = getCurrentPage();
                if (page == null || videoView == null) {
                    return;
                }
                int videoState = videoView.getCurrentPlayState();
                if (videoState == VideoView.STATE_PLAYING || videoState == VideoView.STATE_PREPARING) {
                    return;
                }
                page.playCurrent();
            }
        });
        // Each call is guarded by loaded and loadDisposable, so pages already loading from bind
        // are not requested twice.
        for (ChannelPage page : channelPages) {
            page.loadFeed();
        }
    }

    /**
     * Retries pages that never loaded, then resumes the selected page.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        loadIfNeeded();
        resumeIfVisible();
    }

    /**
     * Fullscreen is left first so orientation and the controller are restored, then playback
     * pauses with a forced save and pending preloads are cancelled.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (videoView != null && videoView.isFullScreen()) {
            exitFullscreen();
        }
        pausePlayback();
        if (getContext() != null) {
            ShortDramaPreloadManager.getInstance(getContext()).cancelAll();
        }
    }

    /**
     * Skips pages with a request in flight. The isAdded check matters because loadFeed reads the
     * device id through requireContext.
     */
    public void loadIfNeeded() {
        for (ChannelPage page : channelPages) {
            if (!page.loaded && page.loadDisposable == null && isAdded()) {
                page.loadFeed();
            }
        }
    }

    /**
     * A negative index goes to playCurrent, which clamps it to 0. Otherwise a stopped player is
     * restarted through playCurrent and bindSnapView, which reloads the stream from its start.
     */
    public void resumeIfVisible() {
        ChannelPage page = getCurrentPage();
        if (videoView == null || !isAdded() || !isSupportVisible()) {
            return;
        }
        if (page == null || page.items.isEmpty()) {
            return;
        }
        if (page.currentItemIndex < 0) {
            page.playCurrent();
            return;
        }
        if (!videoView.isPlaying()) {
            page.playCurrent();
        }
    }

    /**
     * The save runs before the pause so the recorded position is the one the user left at.
     */
    public void pausePlayback() {
        saveProgress(true);
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        stopProgressTicker();
    }

    /**
     * Skipped when the selected page's index is out of range, including when its list is empty.
     */
    public final void saveProgress(boolean force) {
        ChannelPage page = getCurrentPage();
        if (videoView == null || page == null) {
            return;
        }
        if (page.currentItemIndex < 0 || page.currentItemIndex >= page.items.size()) {
            return;
        }
        reportProgress(page.items.get(page.currentItemIndex),
                videoView.getCurrentPosition(), videoView.getDuration(), force);
    }

    /**
     * Items without a first episode report episode id 0.
     */
    public final void reportProgress(ShortDramaFeedBean.Item item, long position, long duration, boolean force) {
        if (item == null || item.content == null) {
            return;
        }
        long episodeId = item.firstEpisode == null ? 0 : item.firstEpisode.id;
        playbackReporter.reportProgressIfDue(item.content.id, episodeId, position, duration, force);
    }

    /**
     * Preloading is a no-op when the index is out of range or the item has no URL.
     */
    public final void preloadNext(ChannelPage page, int nextIndex) {
        if (page == null) {
            return;
        }
        String url = getPlayUrlAt(page, nextIndex);
        if (TextUtils.isEmpty(url) || getContext() == null) {
            return;
        }
        ShortDramaPreloadManager.getInstance(getContext()).preload(url);
    }

    /**
     * Same URL order as bindSnapView: the item's own URL, then its first episode's.
     */
    public final String getPlayUrlAt(ChannelPage page, int index) {
        if (page == null || index < 0 || index >= page.items.size()) {
            return null;
        }
        ShortDramaFeedBean.Item item = page.items.get(index);
        if (item == null) {
            return null;
        }
        if (!TextUtils.isEmpty(item.playUrl)) {
            return item.playUrl;
        }
        if (item.firstEpisode != null && !TextUtils.isEmpty(item.firstEpisode.playUrl)) {
            return item.firstEpisode.playUrl;
        }
        return null;
    }

    /**
     * The first tick runs immediately, then every 300 ms.
     */
    public final void startProgressTicker() {
        stopProgressTicker();
        progressRunnable = new Runnable() {

            @Override
            public void run() {
                tickProgress();
                // The runnable re-posts itself, and removeCallbacks in stopProgressTicker cancels
                // it because progressRunnable is that same instance.
                mainHandler.postDelayed(this, 300);
            }
        };
        mainHandler.post(progressRunnable);
    }

    public final void stopProgressTicker() {
        if (progressRunnable != null) {
            mainHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Runs every 300 ms for the selected page. It sends an unforced progress report, feeds the
     * landscape controller, moves the row bar in thousandths (45000 of 90000 ms gives 500), and
     * sends "complete" once 85% is reached (76500 of 90000 gives 85). For a locked item with trial
     * time, it shows the remaining seconds and, when they run out, pauses, stops the ticker and
     * opens the unlock dialog.
     */
    public final void tickProgress() {
        ChannelPage page = getCurrentPage();
        if (videoView == null || page == null) {
            return;
        }
        if (page.currentItemIndex < 0 || page.currentItemIndex >= page.items.size()) {
            return;
        }
        if (page.recyclerView == null) {
            return;
        }
        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        reportProgress(page.items.get(page.currentItemIndex), position, duration, false);

        if (landscapeController != null && duration > 0) {
            landscapeController.updateProgress(duration, position);
        }

        View snapView = null;
        if (page.layoutManager != null) {
            snapView = page.layoutManager.findViewByPosition(page.currentItemIndex);
        }
        if (snapView == null) {
            RecyclerView.ViewHolder vh = page.recyclerView.findViewHolderForAdapterPosition(page.currentItemIndex);
            if (vh != null) {
                snapView = vh.itemView;
            }
        }
        if (snapView == null) {
            return;
        }
        ShortDramaProgressBar pb_video_progress = snapView.findViewById(R.id.pb_video_progress);
        TextView trialBubble = snapView.findViewById(R.id.tv_trial_bubble);
        // The bar is not moved while the user drags it, so the thumb stays under the finger.
        if (duration > 0 && pb_video_progress != null && !pb_video_progress.isDragging()) {
            pb_video_progress.setProgress((int) (position * 1000L / duration));
        }
        if (duration > 0 && position * 100 / duration >= 85 && !page.completeReported) {
            page.completeReported = true;
            ShortDramaFeedBean.Item item = page.items.get(page.currentItemIndex);
            reportEvent(page, item, "complete");
        }

        // Locked dramas may only be watched for the trial length
        ShortDramaFeedBean.Item item = page.items.get(page.currentItemIndex);
        long trialSeconds = item.access == null ? 0 : item.access.getPlayableTrialSeconds();
        if (item.access != null && !item.access.canPlay && trialSeconds > 0) {
            // For a 60 s trial at position 42300 ms, remaining is 60 - 42 = 18, shown as "00:18";
            // at 0 or below the trial ends.
            long remaining = trialSeconds - position / 1000L;
            if (remaining <= 0) {
                videoView.pause();
                if (trialBubble != null) {
                    trialBubble.setText("试看已结束");
                }
                stopProgressTicker();
                showTrialDialog(item);
            } else if (trialBubble != null && (pb_video_progress == null || !pb_video_progress.isDragging())) {
                trialBubble.setVisibility(View.VISIBLE);
                trialBubble.setText(String.format(Locale.getDefault(), "试看剩余 %02d:%02d", remaining / 60, remaining % 60));
            }
        } else if (trialBubble != null) {
            trialBubble.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after UnlockDialog unlocks. If the URL matches currentPlayUrl, the player resumes
     * without reloading, keeping its position; otherwise it loads the new URL. If the item has no
     * URL at all, it fetches the detail, and UnlockDetailObserver caches it and plays the unlocked
     * episode, storing it on the item.
     */
    private void playItem(ShortDramaFeedBean.Item item, long episodeId) {
        String url = item.playUrl;
        if (TextUtils.isEmpty(url) && item.firstEpisode != null) {
            url = item.firstEpisode.playUrl;
        }
        if (!TextUtils.isEmpty(url) && videoView != null) {
            if (!url.equals(currentPlayUrl)) {
                currentPlayUrl = url;
                videoView.release();
                videoView.setUrl(url);
            }
            videoView.start();
            startProgressTicker();
            return;
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getShortDramaDetail(item.content.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new UnlockDetailObserver(this, item, episodeId));
    }

    /**
     * Gives the landscape controller its episode list. A cached detail is applied at once;
     * otherwise the fetched detail is cached and applied when it arrives, and failures are
     * dropped.
     */
    public final void prefetchDetail(long contentId) {
        if (contentId <= 0) {
            return;
        }
        ShortDramaDetailBean cached = detailCache.get(contentId);
        if (cached != null) {
            if (landscapeController != null) {
                landscapeController.setEpisodes(cached.episodes, cached.access);
            }
            return;
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getShortDramaDetail(contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<ShortDramaDetailBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResult<ShortDramaDetailBean> r) {
                        if (r != null && r.isSuccess() && r.getData() != null) {
                            ShortDramaDetailBean detail = r.getData();
                            detailCache.put(contentId, detail);
                            if (landscapeController != null) {
                                landscapeController.setEpisodes(detail.episodes, detail.access);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Comment dialog callback. It stores the new count on the item, redraws the row, and rebinds
     * the landscape controller when it shows this same item, compared by reference.
     */
    private void applyCommentCount(ShortDramaFeedBean.Item item, ShortDramaFeedAdapter.FeedViewHolder holder, long count) {
        if (item.stats == null) {
            item.stats = new ShortDramaFeedBean.Stats();
        }
        item.stats.commentCount = count;
        if (holder != null && holder.commentCount != null) {
            holder.commentCount.setText(CountFormatter.format(count));
        }
        if (landscapeController != null && landscapeController.getCurrentItem() == item) {
            landscapeController.bindItem(item, landscapeController.getCurrentEpisodeIndex());
        }
    }

    /**
     * EpisodeListDialog callback. It stores the chosen episode and any new access on the item,
     * switches the player only when this page is the selected tab, and reports "play" whenever the
     * episode has a URL. The intro label uses " · " between episode title and intro.
     */
    private void applyFirstEpisode(ShortDramaFeedBean.Item item, ChannelPage page,
                                   ShortDramaFeedAdapter.FeedViewHolder holder,
                                   ShortDramaFeedBean.Episode episode,
                                   ShortDramaFeedBean.Access access) {
        item.firstEpisode = episode;
        if (access != null) {
            item.access = access;
        }
        String url = episode.playUrl;
        if (!TextUtils.isEmpty(url)) {
            item.playUrl = url;
            if (videoView != null && page.index == currentIndex) {
                currentPlayUrl = url;
                videoView.release();
                videoView.setUrl(url);
                videoView.start();
                startProgressTicker();
            }
            reportEvent(page, item, "play");
        }
        String episodeTitle = !TextUtils.isEmpty(episode.displayName)
                ? episode.displayName
                : "第" + (int) episode.episodeNo + "集";
        String intro = item.content != null && !TextUtils.isEmpty(item.content.intro)
                ? item.content.intro : "精彩短剧热映中...";
        holder.introText.setText(String.format("%s · %s", episodeTitle, intro));
    }

    /**
     * Needs a first episode to pass to UnlockDialog; otherwise no dialog appears. A successful
     * unlock continues in playItem.
     */
    public final void showTrialDialog(ShortDramaFeedBean.Item item) {
        if (item == null || item.content == null || item.firstEpisode == null || !isAdded()) {
            return;
        }
        new UnlockDialog(requireContext(), item.content.id, item.content.title,
                item.firstEpisode, item.access, episodeId -> playItem(item, episodeId)).show();
    }

    /**
     * The episode count uses the same rule as the feed rows: with currentEpisodes 0 and
     * episodeTotal 60 it passes 60. Episode picks go to applyFirstEpisode and favorite toggles to
     * applyFavorite.
     */
    public final void showEpisodeDialog(ChannelPage page, ShortDramaFeedBean.Item item,
                                        ShortDramaFeedAdapter.FeedViewHolder holder) {
        if (item == null || item.content == null || !isAdded()) {
            return;
        }
        long firstEpisodeId = item.firstEpisode == null ? 0 : item.firstEpisode.id;
        int episodeTotal = item.content.currentEpisodes <= 0
                ? item.content.episodeTotal : item.content.currentEpisodes;
        String coverUrl = !TextUtils.isEmpty(item.content.coverImg)
                ? item.content.coverImg : (item.profile == null ? "" : item.profile.portraitCover);
        new EpisodeListDialog(requireContext(), item.content.id, item.content.title, coverUrl,
                episodeTotal, firstEpisodeId, item.content.isFavorite,
                (episode, access) -> applyFirstEpisode(item, page, holder, episode, access),
                favorite -> applyFavorite(item, holder, favorite)).show();
    }

    /**
     * The current count is the dialog's starting value; changes come back through
     * applyCommentCount.
     */
    public final void showCommentDialog(ShortDramaFeedBean.Item item, ShortDramaFeedAdapter.FeedViewHolder holder) {
        if (item == null || item.content == null || !isAdded()) {
            return;
        }
        long commentCount = item.stats == null ? 0 : item.stats.commentCount;
        new CommentSheetDialog(requireContext(), item.content.id, commentCount,
                count -> applyCommentCount(item, holder, count)).show();
    }

    /**
     * Returns ANDROID_ID, or "" when it is null. requireContext throws if the fragment is
     * detached, which is why callers check isAdded.
     */
    public final String getDeviceId() {
        String id = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public final void reportEvent(ChannelPage page, ShortDramaFeedBean.Item item, String eventType) {
        sendEvent(page, item, eventType, 0L);
    }

    /**
     * Builds a JSON body with content id, episode id (0 without a first episode), event type and
     * session id. A null page gets a new random session id for that single event, and watchSeconds
     * is included only when positive. The request is sent without observing its result.
     */
    public final void sendEvent(ChannelPage page, ShortDramaFeedBean.Item item, String eventType, long watchSeconds) {
        if (item == null || item.content == null) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("contentId", item.content.id);
        body.put("episodeId", item.firstEpisode == null ? 0L : item.firstEpisode.id);
        body.put("eventType", eventType);
        body.put("sessionId", page == null ? UUID.randomUUID().toString() : page.sessionId);
        if (watchSeconds > 0) {
            body.put("watchSeconds", watchSeconds);
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .reportShortDramaFeedEvents(getDeviceId(), body)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Order matters: dwell and progress are recorded while the player still holds its position,
     * in-flight feed loads are disposed, and fullscreen is left before the player is released.
     * channelPages and tabViews are cleared, while channels stays until loadTabs rebuilds it.
     */
    @Override
    public void onDestroyView() {
        ChannelPage page = getCurrentPage();
        if (page != null) {
            page.reportDwell();
        }
        saveProgress(true);
        stopProgressTicker();
        if (getContext() != null) {
            ShortDramaPreloadManager.getInstance(getContext()).cancelAll();
        }
        for (ChannelPage p : channelPages) {
            if (p.loadDisposable != null) {
                p.loadDisposable.dispose();
                p.loadDisposable = null;
            }
        }
        if (videoView != null) {
            if (videoView.isFullScreen()) {
                exitFullscreen();
                stopProgressTicker();
            }
            if (videoView != null) {
                videoView.release();
                videoView = null;
            }
        }
        currentPlayUrl = null;
        channelPages.clear();
        tabViews.clear();
        super.onDestroyView();
    }

    /**
     * Lazily creates the landscape controller, binds it to the item and wires its callbacks to
     * this fragment. It then attaches the controller to the player, turns looping off, switches to
     * sensor landscape with the default scale and enters fullscreen. Finally it shows the
     * controller with current progress and prefetches the episode list for auto-advance.
     */
    public void openFullscreen(ShortDramaFeedBean.Item item, ShortDramaFeedAdapter.FeedViewHolder holder) {
        if (videoView == null || !isAdded()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (landscapeController == null) {
            landscapeController = new ShortDramaLandscapeController(requireContext());
        }
        int episodeIndex = item == null || item.firstEpisode == null ? 0 : Math.max(0, (int) item.firstEpisode.episodeNo - 1);
        landscapeController.bindItem(item, episodeIndex);
        landscapeController.setControllerCallback(new ShortDramaLandscapeController.ControllerCallback() {
            @Override
            public void onFullScreenExit() {
                exitFullscreen();
            }

            @Override
            public void onEpisodeSelected(int episodeIndex, ShortDramaFeedBean.Episode episode) {
                // A selection with a URL saves the outgoing episode's progress, replaces the stream
                // and records the episode on the current feed item. The index is the drama's
                // episode index, not a feed row, so an episode without a URL (locked, or not listed
                // yet) leaves playback as it is.
                ChannelPage page = getCurrentPage();
                if (page == null) {
                    return;
                }
                if (episode != null && !TextUtils.isEmpty(episode.playUrl)) {
                    saveProgress(true);
                    currentPlayUrl = episode.playUrl;
                    videoView.release();
                    videoView.setUrl(episode.playUrl);
                    videoView.start();
                    startProgressTicker();
                    if (page.currentItemIndex >= 0 && page.currentItemIndex < page.items.size()) {
                        ShortDramaFeedBean.Item currentItem = page.items.get(page.currentItemIndex);
                        if (currentItem != null) {
                            currentItem.firstEpisode = episode;
                            currentItem.playUrl = episode.playUrl;
                        }
                    }
                }
            }

            @Override
            public void onEpisodeIndexSelected(int episodeIndex) {
                onEpisodeSelected(episodeIndex, null);
            }

            @Override
            public void onFavoriteChanged(ShortDramaFeedBean.Item item, boolean favorite) {
                if (item == null || item.content == null) {
                    return;
                }
                // The controller has already flipped the item's flag, so each call is a change:
                // the count moves by one, floored at 0, and the request is sent.
                item.content.isFavorite = favorite;
                if (item.stats == null) {
                    item.stats = new ShortDramaFeedBean.Stats();
                }
                item.stats.favoriteCount = Math.max(0L, item.stats.favoriteCount + (favorite ? 1 : -1));

                ApiService api = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
                if (favorite) {
                    api.goAddFavorite((int) item.content.id, Collections.emptyMap())
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                } else {
                    api.removeMovieFavorite((int) item.content.id)
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }

                ShortDramaFeedAdapter.FeedViewHolder h = holder;
                if (h != null && h.favoriteIcon != null) {
                    h.favoriteIcon.setImageResource(favorite
                            ? R.drawable.ic_short_drama_star_filled : R.drawable.ic_short_drama_star_outline);
                    h.favoriteCount.setText(CountFormatter.format(item.stats.favoriteCount));
                }
            }

            @Override
            public void onCommentsOpened(ShortDramaFeedBean.Item item) {
                if (item == null || item.content == null || !isAdded()) {
                    return;
                }
                showCommentDialog(item, holder);
            }

            @Override
            public void onLikeChanged(ShortDramaFeedBean.Item item, boolean liked) {
                // Mirrors the like into the row's view tag, the same state onLikeClick reads, so
                // the portrait row matches on return.
                ShortDramaFeedAdapter.FeedViewHolder h = holder;
                if (h == null || h.likeAction == null) {
                    return;
                }
                h.likeAction.setTag(liked);
                if (h.likeIcon != null) {
                    h.likeIcon.setImageResource(liked
                            ? R.drawable.ic_short_drama_like_filled : R.drawable.ic_short_drama_like_outline);
                }
                if (h.likeCount != null) {
                    h.likeCount.setText(liked ? "29.3万" : "29.2万");
                }
            }

            @Override
            public void onDetailRequested(ShortDramaFeedBean.Item item) {
                // Leaves fullscreen first, so the detail screen opens in portrait with the feed
                // player paused.
                exitFullscreen();
                openDetailPage(item);
            }

            @Override
            public void onShareRequested(ShortDramaFeedBean.Item item) {
                // Shares the drama through ShortDramaShare, using id 0 and a fixed title when the
                // item has no content.
                String title = item != null && item.content != null ? item.content.title : "精彩短剧";
                long id = item != null && item.content != null ? item.content.id : 0;
                ShortDramaShare.shareDrama(requireContext(), title, id);
            }
        });

        videoView.setVideoController(landscapeController);
        // Looping is off in fullscreen so the completion state fires and triggers
        // onFullscreenEpisodeComplete's episode advance; exitFullscreen turns it back on.
        videoView.setLooping(false);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        videoView.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
        videoView.startFullScreen();

        if (landscapeController != null) {
            landscapeController.show();
            // Progress is pushed right away so the controller does not show zero until its first
            // update.
            long dur = videoView.getDuration();
            long pos = videoView.getCurrentPosition();
            landscapeController.updateProgress(dur, pos);
            landscapeController.startProgressUpdates();
        }

        if (item != null && item.content != null && item.content.id > 0) {
            prefetchDetail(item.content.id);
        }
    }

    /**
     * Undoes openFullscreen: hides the controller, asks for portrait, leaves fullscreen and
     * detaches the controller. It then turns looping back on and chooses the scale from the
     * video's orientation. The ticker restarts so the row's progress bar moves again.
     */
    public void exitFullscreen() {
        if (videoView == null) {
            return;
        }

        if (landscapeController != null) {
            landscapeController.hide();
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (videoView.isFullScreen()) {
            videoView.stopFullScreen();
        }

        videoView.setVideoController(null);
        videoView.setLooping(true);
        int[] size = videoView.getVideoSize();
        boolean isHorizontal = size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 && size[0] > size[1];
        videoView.setScreenScaleType(isHorizontal ? VideoView.SCREEN_SCALE_DEFAULT : VideoView.SCREEN_SCALE_CENTER_CROP);

        startProgressTicker();
    }

    /**
     * Any of three signals counts: the player being fullscreen, the controller being shown, or the
     * activity still asking for sensor landscape. Back can therefore restore portrait even when
     * only one of these is left over.
     */
    public boolean isFullscreenActive() {
        if (videoView != null && videoView.isFullScreen()) {
            return true;
        }
        if (landscapeController != null && landscapeController.isShown()) {
            return true;
        }
        return getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    @Override
    public boolean onBackPressedSupport() {
        // In fullscreen, the controller gets the first chance to consume back; otherwise back
        // leaves fullscreen and is consumed, so it never closes the screen from landscape.
        if (isFullscreenActive()) {
            if (landscapeController != null && landscapeController.onBackPressed()) {
                return true;
            }
            exitFullscreen();
            return true;
        }
        return super.onBackPressedSupport();
    }

}
