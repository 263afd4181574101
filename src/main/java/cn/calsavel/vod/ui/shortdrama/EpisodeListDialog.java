/*
 * Shows one short drama's episodes in a bottom sheet with range tabs, an intro tab and a favorite
 * toggle, and reports the chosen episode to the caller. The constructor only stores the ids, the
 * flags and the listeners. onCreate binds the views, attaches the 6-column grid and then starts
 * two independent requests: favorite status and drama detail. The detail response fills episodes
 * and accessMap, picks the page holding currentEpisodeId, builds one range tab per 30 episodes and
 * copies that slice into visibleEpisodes, which is all the adapter reads. onStart sizes the sheet,
 * and onDetachedFromWindow disposes the three request subscriptions.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.ApiService;
import app.auth.Retrofit2Utils;
import app.auth.ThemeColorHelper;

import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.ShortDramaDetailBean;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import cn.calsavel.vod.netservice.dto.MovieFavoriteStatusData;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.Observer;

import io.reactivex.schedulers.Schedulers;

import theme.ThemeFallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 短剧选集抽屉：底部弹窗、30 集范围 Tab、6 列选集网格。
 */
public class EpisodeListDialog extends BottomSheetDialog {

    /** 每页集数 */
    public static final int PAGE_SIZE = 30;

    /** 选集回调 */
    public interface EpisodeSelectListener {
        /**
         * episode is the tapped item; access is whatever accessMap held for it and may be null,
         * which the grid treats as free.
         */
        void onEpisodeSelected(ShortDramaFeedBean.Episode episode, ShortDramaFeedBean.Access access);
    }

    /** 追剧状态变化回调 */
    public interface FavoriteChangeListener {
        /**
         * Fires only with a value the server confirmed, either from the status request or from a
         * successful toggle; a failed toggle restores the old state without calling this.
         */
        void onFavoriteChanged(boolean favorited);
    }

    /** 列表 Adapter */
    public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {
        /**
         * Inner class so it can read the dialog's visibleEpisodes, pageIndex, currentEpisodeId and
         * accessMap directly; whoever changes those must call notifyDataSetChanged.
         */
        @NonNull
        @Override
        public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent but attachToRoot false, so the grid supplies the layout
            // params and the RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_short_drama_episode_grid, parent, false);
            return new EpisodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
            ShortDramaFeedBean.Episode episode = visibleEpisodes.get(position);
            // 集号优先使用接口数字字段，缺失时使用全局顺序
            int number = episode.episodeNo > 0 ? (int) episode.episodeNo : pageIndex * PAGE_SIZE + position + 1;
            holder.numberText.setText(String.valueOf(number));

            int fallbackColor = ThemeColorHelper.getThemeColor(holder.itemView.getContext());
            // A primary color of 0 is taken as "not set", so the theme fallback color is used for
            // both the playing highlight and the free badge.
            if (fallbackColor == 0) {
                fallbackColor = ThemeFallback.getFallbackColor(holder.itemView.getContext());
            }

            // The id > 0 guard keeps episodes without an id from all matching a currentEpisodeId
            // of 0.
            boolean current = episode.id > 0 && episode.id == currentEpisodeId;
            holder.frameLayout.setBackgroundResource(current ? R.drawable.bg_short_drama_ep_item_playing : R.drawable.bg_short_drama_ep_item);
            holder.numberText.setTextColor(current ? fallbackColor : ContextCompat.getColor(holder.itemView.getContext(), R.color.short_drama_sheet_text_primary));

            // accessMap keys are strings; the lookup tries the episode id first, then the
            // displayed number.
            ShortDramaFeedBean.Access access = accessMap.get(String.valueOf(episode.id));
            if (access == null) {
                access = accessMap.get(String.valueOf(number));
            }
            // A missing entry, free mode or an unlocked entry lands here; the badge is hidden only
            // when the entry is unlocked, otherwise the free label is shown, so an unlocked coin
            // episode shows no badge.
            if (access == null || "free".equalsIgnoreCase(access.accessMode) || access.unlocked) {
                holder.badgeText.setVisibility(access != null && access.unlocked ? View.GONE : View.VISIBLE);
                if (holder.badgeText.getVisibility() == View.VISIBLE) {
                    holder.badgeText.setText("免");
                    holder.badgeText.setTextColor(fallbackColor);
                }
            } else if ("coin".equalsIgnoreCase(access.accessMode) || access.coinPrice > 0) {
                holder.badgeText.setText(String.format(Locale.getDefault(), "%d币", access.coinPrice > 0 ? access.coinPrice : 1L));
                holder.badgeText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.app_svip));
                holder.badgeText.setVisibility(View.VISIBLE);
            } else if ("vip".equalsIgnoreCase(access.accessMode) || access.vipEnabled) {
                holder.badgeText.setText("VIP");
                holder.badgeText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorOrange));
                holder.badgeText.setVisibility(View.VISIBLE);
            } else if ("ad".equalsIgnoreCase(access.accessMode) || access.rewardedAdEnabled) {
                holder.badgeText.setText("广告");
                holder.badgeText.setTextColor(Color.parseColor("#4FC3F7"));
                holder.badgeText.setVisibility(View.VISIBLE);
            } else {
                holder.badgeText.setVisibility(View.GONE);
            }

            // Copied into a final local for the lambda; the click listener is set again on every
            // bind because holders are recycled across episodes.
            final ShortDramaFeedBean.Access clickAccess = access;
            holder.frameLayout.setOnClickListener(v -> onEpisodeClicked(episode, clickAccess, v));
        }

        /**
         * Three outcomes: tapping the playing episode only closes the sheet, a locked entry opens
         * UnlockDialog, anything else (including null access) is selected at once.
         */
        private void onEpisodeClicked(ShortDramaFeedBean.Episode episode, ShortDramaFeedBean.Access access, View anchor) {
            // The same id > 0 guard as the highlight, so an episode without an id is never taken
            // for the playing one.
            if (episode.id > 0 && episode.id == currentEpisodeId) {
                dismiss();
                return;
            }
            // Locked means an access entry exists that is neither playable nor unlocked; the
            // unlock callback goes to unlockAndPlay instead of selecting here.
            if (access != null && !access.canPlay && !access.unlocked) {
                UnlockDialog unlockDialog = new UnlockDialog(getContext(), contentId, title, episode, access, data ->
                        unlockAndPlay(access, episode, data));
                unlockDialog.show();
                return;
            }
            // currentEpisodeId is updated before the refresh so the highlight moves, and the
            // listener runs before dismiss.
            currentEpisodeId = episode.id;
            notifyDataSetChanged();
            if (episodeListener != null) {
                episodeListener.onEpisodeSelected(episode, access);
            }
            dismiss();
        }

        /**
         * Mutates the same Access instance that accessMap holds, so later binds read the unlocked
         * state without another request.
         */
        private void unlockAndPlay(ShortDramaFeedBean.Access access, ShortDramaFeedBean.Episode episode, long coinBalance) {
            access.unlocked = true;
            access.canPlay = true;
            currentEpisodeId = episode.id;
            // A content-scope unlock marks every entry in accessMap playable, so the whole grid
            // loses its paid badges on the next bind.
            if (access.isContentUnlockScope()) {
                for (ShortDramaFeedBean.Access item : accessMap.values()) {
                    if (item != null) {
                        item.unlocked = true;
                        item.canPlay = true;
                    }
                }
            }
            notifyDataSetChanged();
            if (episodeListener != null) {
                episodeListener.onEpisodeSelected(episode, access);
            }
            dismiss();
        }

        @Override
        public int getItemCount() {
            return visibleEpisodes.size();
        }

        /**
         * Caches the card, number and badge views once per recycled item view.
         */
        public class EpisodeViewHolder extends RecyclerView.ViewHolder {
            public final FrameLayout frameLayout;
            public final TextView numberText;
            public final TextView badgeText;

            public EpisodeViewHolder(View itemView) {
                super(itemView);
                frameLayout = itemView.findViewById(R.id.fl_ep_card);
                numberText = itemView.findViewById(R.id.tv_ep_number);
                badgeText = itemView.findViewById(R.id.tv_ep_badge);
            }
        }
    }

    public final long contentId;
    public final String title;
    public final String coverImg;
    public final int totalEpisodes;
    public final EpisodeSelectListener episodeListener;
    public final FavoriteChangeListener favoriteListener;

    /**
     * Full episode list from the detail response, in server order; page slices and range labels
     * are taken by position in it.
     */
    public final List<ShortDramaFeedBean.Episode> episodes = new ArrayList<>();
    /**
     * Current page slice, at most PAGE_SIZE items, and the only list the adapter reads.
     */
    public final List<ShortDramaFeedBean.Episode> visibleEpisodes = new ArrayList<>();
    /**
     * Access rules keyed by episode id or by episode number as a string; cleared and refilled on
     * every detail load.
     */
    public final Map<String, ShortDramaFeedBean.Access> accessMap = new HashMap<>();

    /**
     * Playing episode id; changed on selection so the grid highlight and findCurrentPage follow
     * it.
     */
    public long currentEpisodeId;
    /**
     * Zero-based page index into episodes, also the index of the highlighted range tab.
     */
    public int pageIndex;
    /**
     * True while the episodes tab is shown; buildRangeTabs reads it so the range row stays hidden
     * on the intro tab.
     */
    public boolean showEpisodesTab = true;
    public boolean favorited;

    public TextView titleView;
    public TextView metaView;
    public TextView favoriteView;
    public TextView introTabView;
    public TextView episodesTabView;
    public TextView introTextView;
    public HorizontalScrollView rangeScrollView;
    public LinearLayout rangeContainer;
    public RecyclerView episodeRecycler;
    public View introScrollView;
    public ProgressBar loadingBar;
    public TextView emptyView;

    public EpisodeAdapter adapter;

    /**
     * Kept so onDetachedFromWindow can cancel requests still running after the sheet closes.
     */
    public Disposable episodesDisposable;
    public Disposable toggleDisposable;
    public Disposable statusDisposable;

    public EpisodeListDialog(@NonNull Context context,
                             long contentId,
                             String title,
                             String coverImg,
                             int totalEpisodes,
                             long currentEpisodeId,
                             boolean favorited,
                             EpisodeSelectListener episodeListener,
                             FavoriteChangeListener favoriteListener) {
        super(context, R.style.BottomSheetDialogStyle);
        this.contentId = contentId;
        this.title = title;
        this.coverImg = coverImg;
        this.totalEpisodes = totalEpisodes;
        this.currentEpisodeId = currentEpisodeId;
        this.favorited = favorited;
        this.episodeListener = episodeListener;
        this.favoriteListener = favoriteListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent because setContentView places it inside the bottom sheet
        // container.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_short_drama_episodes, null);
        setContentView(root);

        ImageView coverView = root.findViewById(R.id.iv_drawer_cover);
        titleView = root.findViewById(R.id.tv_drawer_title);
        metaView = root.findViewById(R.id.tv_drawer_meta);
        favoriteView = root.findViewById(R.id.tv_drawer_favorite);
        introTabView = root.findViewById(R.id.tv_drawer_tab_intro);
        episodesTabView = root.findViewById(R.id.tv_drawer_tab_episodes);
        introTextView = root.findViewById(R.id.tv_drawer_intro);
        ImageView closeView = root.findViewById(R.id.iv_drawer_close);
        rangeScrollView = root.findViewById(R.id.hsv_episode_ranges);
        rangeContainer = root.findViewById(R.id.ll_episode_ranges);
        episodeRecycler = root.findViewById(R.id.rv_episodes_grid);
        introScrollView = root.findViewById(R.id.sv_drawer_intro);
        loadingBar = root.findViewById(R.id.pb_drawer_loading);
        emptyView = root.findViewById(R.id.tv_drawer_empty);

        closeView.setOnClickListener(v -> onCloseClicked(v));
        favoriteView.setOnClickListener(v -> onFavoriteClicked(v));
        introTabView.setOnClickListener(v -> onIntroTabClicked(v));
        episodesTabView.setOnClickListener(v -> onEpisodesTabClicked(v));

        // Placeholder text until the detail response arrives; the count here is clamped to at
        // least 1 and is replaced with the real list size later.
        titleView.setText(TextUtils.isEmpty(title) ? "短剧选集" : title);
        metaView.setText(String.format(Locale.getDefault(), "全 %d 集 · 选集播放", Math.max(totalEpisodes, 1)));
        updateFavoriteView();
        if (!TextUtils.isEmpty(coverImg)) {
            Glide.with(getContext()).load(coverImg).into(coverView);
        }

        // The adapter must exist before switchTab and the loads run, since showPage calls it
        // without a null check.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 6);
        episodeRecycler.setLayoutManager(layoutManager);
        adapter = new EpisodeAdapter();
        episodeRecycler.setAdapter(adapter);
        // Starts on the episodes tab; the range row stays hidden here because no range tabs exist
        // yet.
        switchTab(true);

        // The two requests run in parallel and their responses may arrive in either order; each
        // touches separate views.
        loadFavoriteStatus();
        loadEpisodes();
    }

    @Override
    public void onDetachedFromWindow() {
        // Disposing here stops callbacks from updating views or firing listeners after the sheet
        // is gone.
        disposeQuietly(episodesDisposable);
        disposeQuietly(toggleDisposable);
        disposeQuietly(statusDisposable);
        super.onDetachedFromWindow();
    }

    /**
     * Skips null or already disposed subscriptions, so it is safe to call more than once.
     */
    public final void disposeQuietly(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Shows the spinner and hides any old empty message, then fetches detail on a background
     * scheduler and handles it on the main thread.
     */
    public final void loadEpisodes() {
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getShortDramaDetail(contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<ShortDramaDetailBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        episodesDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<ShortDramaDetailBean> response) {
                        loadingBar.setVisibility(View.GONE);
                        // A null body, a failed result or missing data all end in the same empty
                        // message.
                        if (response == null || !response.isSuccess() || response.getData() == null) {
                            showEmpty("暂无分集数据");
                            return;
                        }
                        ShortDramaDetailBean data = response.getData();
                        // 详情接口同时返回简介
                        String intro = data.content != null ? data.content.intro : null;
                        introTextView.setText(TextUtils.isEmpty(intro) ? "暂无简介" : intro);
                        // Both collections are cleared before filling, so a second load replaces
                        // rather than appends.
                        episodes.clear();
                        accessMap.clear();
                        if (data.episodes != null) {
                            episodes.addAll(data.episodes);
                        }
                        if (data.access != null) {
                            accessMap.putAll(data.access);
                        }
                        // Replaces the placeholder total with the number of episodes actually
                        // returned.
                        metaView.setText(String.format(Locale.getDefault(), "全 %d 集 · 选集播放", episodes.size()));
                        if (episodes.isEmpty()) {
                            showEmpty("暂无分集数据");
                            return;
                        }
                        // Order matters: pageIndex must be set before the tabs are built so
                        // updateRangeSelection highlights the right one, then the page is shown
                        // without scrolling.
                        pageIndex = findCurrentPage();
                        buildRangeTabs();
                        showPage(pageIndex, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any network or parsing error shows the retry message; nothing retries by
                        // itself.
                        loadingBar.setVisibility(View.GONE);
                        showEmpty("加载分集失败，请重试");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Errors are ignored, so the favorited value passed to the constructor stays in place if this
     * request fails.
     */
    public final void loadFavoriteStatus() {
        // 进入弹窗时同步追剧状态
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getMovieFavoriteStatus((int) contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<MovieFavoriteStatusData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        statusDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<MovieFavoriteStatusData> response) {
                        if (response != null && response.isSuccess() && response.getData() != null) {
                            // Passes true so the caller's listener also learns the server's value.
                            applyFavorite(response.getData().getFavorited(), true);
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
     * Maps the position of the playing episode to a page, e.g. index 45 gives 45 / 30 = page 1; an
     * id not in the list gives page 0.
     */
    public final int findCurrentPage() {
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).id == currentEpisodeId) {
                return i / PAGE_SIZE;
            }
        }
        return 0;
    }

    public final void buildRangeTabs() {
        rangeContainer.removeAllViews();
        // Ceiling division: 65 episodes give (65 + 29) / 30 = 3 pages labelled 1-30, 31-60 and
        // 61-65.
        int pageCount = (episodes.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        for (int i = 0; i < pageCount; i++) {
            int start = i * PAGE_SIZE + 1;
            int end = Math.min((i + 1) * PAGE_SIZE, episodes.size());
            TextView tab = new TextView(getContext());
            tab.setText(String.format(Locale.getDefault(), "%d-%d", start, end));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            tab.setBackgroundResource(R.drawable.bg_short_drama_range);
            // Fixed 70x32 dp chips with an 8 dp end margin, converted with the current screen
            // density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(70), dpToPx(32));
            params.setMarginEnd(dpToPx(8));
            tab.setLayoutParams(params);
            final int targetPage = i;
            tab.setOnClickListener(v -> onRangeClicked(targetPage, v));
            rangeContainer.addView(tab);
        }
        // The row is shown only on the episodes tab and only when there is more than one page.
        rangeScrollView.setVisibility(showEpisodesTab && pageCount > 1 ? View.VISIBLE : View.GONE);
        updateRangeSelection();
    }

    /**
     * Copies one page of episodes into visibleEpisodes; the start < end check leaves the grid
     * empty instead of calling subList with a start past the end.
     */
    public final void showPage(int page, boolean smoothScroll) {
        pageIndex = page;
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, episodes.size());
        visibleEpisodes.clear();
        if (start < end) {
            visibleEpisodes.addAll(episodes.subList(start, end));
        }
        adapter.notifyDataSetChanged();
        updateRangeSelection();
        // When true this jumps to the first item, used when the user picks another range so the
        // new page starts at its top.
        if (smoothScroll) {
            episodeRecycler.scrollToPosition(0);
        }
    }

    /**
     * Clears the grid and hides the range row; the adapter check lets it run even if no adapter
     * has been attached.
     */
    public final void showEmpty(String message) {
        visibleEpisodes.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        rangeScrollView.setVisibility(View.GONE);
    }

    private void onIntroTabClicked(View view) {
        switchTab(false);
    }

    private void onEpisodesTabClicked(View view) {
        switchTab(true);
    }

    /**
     * Swaps the text colors and bold style between the two tabs and toggles the grid and the intro
     * view.
     */
    public final void switchTab(boolean episodesTab) {
        showEpisodesTab = episodesTab;
        int selectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_sheet_text_primary);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_sheet_text_secondary);
        introTabView.setTextColor(episodesTab ? unselectedColor : selectedColor);
        episodesTabView.setTextColor(episodesTab ? selectedColor : unselectedColor);
        introTabView.setTypeface(episodesTab ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        episodesTabView.setTypeface(episodesTab ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        episodeRecycler.setVisibility(episodesTab ? View.VISIBLE : View.GONE);
        introScrollView.setVisibility(episodesTab ? View.GONE : View.VISIBLE);
        // Hides the empty message on either tab, so after a failed load, switching tabs also
        // removes the error text.
        emptyView.setVisibility(View.GONE);
        // Uses the same "more than one range tab" rule as buildRangeTabs.
        rangeScrollView.setVisibility(episodesTab && rangeContainer.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    private void onFavoriteClicked(View view) {
        toggleFavorite();
    }

    /**
     * The button is disabled until the request ends so taps cannot overlap; favorited is not
     * changed until the server answers.
     */
    public final void toggleFavorite() {
        boolean previous = favorited;
        boolean target = !previous;
        favoriteView.setEnabled(false);
        ApiService service = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
        int id = (int) contentId;
        (target ? service.goAddFavorite(id, Collections.emptyMap()) : service.removeMovieFavorite(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        toggleDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<Object> response) {
                        favoriteView.setEnabled(true);
                        // Success applies the target and notifies the caller; a failed result or
                        // an error restores the previous value without notifying.
                        if (response != null && response.isSuccess()) {
                            applyFavorite(target, true);
                            Toast.makeText(getContext(), target ? "已加入追剧列表" : "已取消追剧", Toast.LENGTH_SHORT).show();
                        } else {
                            applyFavorite(previous, false);
                            Toast.makeText(getContext(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        favoriteView.setEnabled(true);
                        applyFavorite(previous, false);
                        Toast.makeText(getContext(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Single place that updates the field and the button; syncExternal false is used only for
     * rollbacks.
     */
    public final void applyFavorite(boolean value, boolean syncExternal) {
        favorited = value;
        updateFavoriteView();
        if (syncExternal && favoriteListener != null) {
            favoriteListener.onFavoriteChanged(value);
        }
    }

    /**
     * The null check lets this run before onCreate has bound the views.
     */
    public final void updateFavoriteView() {
        if (favoriteView == null) {
            return;
        }
        favoriteView.setSelected(favorited);
        favoriteView.setText(favorited ? "已追" : "追剧");
    }

    private void onRangeClicked(int targetPage, View view) {
        showPage(targetPage, true);
    }

    /**
     * Highlights the tab whose index equals pageIndex and greys the rest.
     */
    public final void updateRangeSelection() {
        int selectedColor = ThemeFallback.getFallbackColor(getContext());
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_sheet_text_secondary);
        for (int i = 0; i < rangeContainer.getChildCount(); i++) {
            View child = rangeContainer.getChildAt(i);
            boolean selected = i == pageIndex;
            child.setSelected(selected);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(selected ? selectedColor : unselectedColor);
            }
        }
        // getChildAt returns null when pageIndex has no tab, e.g. before any tabs are built, so no
        // scroll is posted.
        View selectedView = rangeContainer.getChildAt(pageIndex);
        if (selectedView != null) {
            // Posted so the scroll runs after layout, when the tab's left edge has a real value.
            rangeScrollView.post(() -> centerRangeTab(selectedView));
        }
    }

    private void centerRangeTab(View selectedView) {
        // Leaves 16 dp before the chosen tab, e.g. left 240 px at density 2 scrolls to 240 - 32 =
        // 208; clamped so it never goes negative.
        int targetScroll = Math.max(0, selectedView.getLeft() - dpToPx(16));
        rangeScrollView.smoothScrollTo(targetScroll, 0);
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 70 dp at density 2.75 gives 192.5 + 0.5 = 193.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // design_bottom_sheet is the Material bottom sheet container; without it the default sheet
        // size is kept.
        FrameLayout sheet = findViewById(R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        // Opens at 72% of screen height, e.g. 2400 px gives 1728 px.
        int height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.72f);
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = height;
        sheet.setLayoutParams(params);

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        // Skips the collapsed state and expands; the same setState call repeats after the sheet
        // grows.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // A one-element array so the lambda can store the drag start between events.
        final float[] startY = new float[1];
        View.OnTouchListener handleTouchListener = (v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startY[0] = event.getRawY();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A positive delta means the finger moved up; the threshold is 24 dp, e.g. 72 px
                // at density 3.
                float deltaPx = startY[0] - event.getRawY();
                float density = getContext().getResources().getDisplayMetrics().density;
                if (deltaPx > 24f * density) {
                    ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();
                    // Grows to full height only once; later move events see MATCH_PARENT and do
                    // nothing.
                    if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        sheet.setLayoutParams(layoutParams);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
            // Returns false so the touch still reaches the sheet's children and the bottom sheet's
            // own dragging.
            return false;
        };
        // 上拉超过 24dp 时把弹窗展开为全屏高度
        sheet.setOnTouchListener(handleTouchListener);
        // The drag handle gets the same listener, so pulling it up also expands the sheet.
        View handle = findViewById(R.id.view_episodes_sheet_handle);
        if (handle != null) {
            handle.setOnTouchListener(handleTouchListener);
        }
    }
}
