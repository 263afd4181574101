/*
 * Drives a landscape comment drawer. It wires the drawer's views to a CommentAdapter, loads
 * comments page by page for one content id, and posts new comments, replies and like/dislike
 * reactions. bindContent resets the state and loads page 1. Scrolling near the bottom calls
 * loadNextPage, which bumps page and reuses loadComments. Sort changes, successful posts,
 * reactions, deletions and retries all reset page to 1 and reload, so the list is replaced rather
 * than appended. Every request registers its subscription in the shared disposables field, and the
 * progress bar's visibility doubles as the in-flight flag for paging.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.CommentBean;
import cn.calsavel.vod.bean.MovieCommentPostData;
import cn.calsavel.vod.bean.Page;
import cn.calsavel.vod.netservice.dto.CommentReactionBody;
import cn.calsavel.vod.netservice.dto.MovieCommentCreateBody;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.play.CommentAdapter;
import cn.calsavel.vod.ui.play.CommentInputDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;

import androidx.annotation.NonNull;

import app.auth.PlaybackConfig;
import app.auth.Retrofit2Utils;
import app.auth.ToastUtils;

import app.ads.ApiService;

import java.util.List;
import java.util.UUID;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.media.CountFormatter;

public final class LandscapeCommentPanel {

    /**
     * Lets the host mirror the comment total; it is called after every successful page load with
     * the total that page reports.
     */
    public interface CommentCountListener {
        void onCountChanged(long count);
    }

    public final Context context;
    public final ProgressBar progressBar;
    public final TextView emptyView;
    public final TextView titleView;
    public final CommentCountListener countListener;
    /**
     * Receives the subscription of every request made here (list loads, posts and reactions), and
     * the long-press menu gets it too, so dispose acts on all of them together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final CommentAdapter adapter;
    /**
     * Server id of the bound content; it stays 0 until bindContent, and loadComments does nothing
     * while it is 0 or negative.
     */
    public int contentId;
    /**
     * One-based page sent with the next request; 1 means the response replaces the list, and
     * higher values append to it.
     */
    public int page;
    /**
     * Sort key sent to the server; the sort label toggles it between "latest" and "hot".
     */
    public String sortOrder = "latest";
    /**
     * Total reported by the server, compared with the adapter's item count to decide whether
     * another page exists.
     */
    public long totalCount;
    /**
     * The list request last sent; the next loadComments disposes it, so a late answer cannot land
     * on a page, order or content asked for since.
     */
    private Disposable listRequest;

    public LandscapeCommentPanel(
            Context context,
            View rootView,
            Runnable closeAction,
            CommentCountListener countListener
    ) {
        this.context = context;
        this.countListener = countListener;
        this.titleView = rootView.findViewById(R.id.tv_landscape_comment_title);
        this.emptyView = rootView.findViewById(R.id.tv_landscape_comments_empty);
        this.progressBar = rootView.findViewById(R.id.pb_landscape_comments);
        TextView sortView = rootView.findViewById(R.id.tv_landscape_comment_sort);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_landscape_comments);

        rootView.findViewById(R.id.iv_landscape_comment_drawer_close)
                .setOnClickListener(v -> closeAction.run());
        rootView.findViewById(R.id.tv_landscape_comment_input)
                .setOnClickListener(this::onInputClick);
        sortView.setOnClickListener(v -> onSortClick(sortView, v));
        adapter = new CommentAdapter(context);
        adapter.setOnItemChildClickListener(this::onCommentChildClick);
        adapter.setOnItemLongClickListener((longClickAdapter, view, position) ->
                onCommentLongClick(context, longClickAdapter, view, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Infinite scroll considers only downward scrolls (dy > 0) and asks for the next page once
        // the last visible row is within the final three items. With 20 rows loaded, reaching
        // position 17 triggers it, and loadNextPage drops repeat calls while a request is still
        // running.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (dy <= 0 || layoutManager == null) {
                    return;
                }
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisiblePosition >= adapter.getItemCount() - 3) {
                    loadNextPage();
                }
            }
        });
    }

    /**
     * Forwards to the shared holder that each request registered its subscription with in
     * onSubscribe.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Switches the panel to other content: the long id is narrowed to int, a negative count is
     * clamped to 0 for the title, and page 1 is fetched; the server's total then overwrites
     * totalCount.
     */
    public void bindContent(long contentId, long commentCount) {
        this.contentId = (int) contentId;
        this.totalCount = Math.max(0, commentCount);
        this.page = 1;
        titleView.setText(CountFormatter.format(totalCount) + " 条评论");
        // Drops the previous content's rows at once, so they are not listed while the new page
        // loads.
        adapter.setNewData(null);
        emptyView.setVisibility(View.GONE);
        loadComments();
    }

    /**
     * Starts a top-level comment; parent id 0 gives showReplyDialog its new-comment title and
     * posts without a parent.
     */
    private void onInputClick(View view) {
        showReplyDialog(0, "");
    }

    private void onSortClick(TextView sortView, View v) {
        // Toggles the sort key and its label together, then reloads from page 1 so the new order
        // replaces the list instead of being appended.
        sortOrder = "latest".equals(sortOrder) ? "hot" : "latest";
        sortView.setText("latest".equals(sortOrder) ? "最新" : "最热");
        page = 1;
        loadComments();
    }

    /**
     * Routes taps on a row's reply, like and dislike buttons by view id; like sends reaction 1 and
     * dislike sends -1. A position with no item does nothing.
     */
    private void onCommentChildClick(BaseQuickAdapter<?, ?> ignored, View view, int position) {
        CommentBean item = adapter.getItem(position);
        if (item == null) return;
        int id = view.getId();
        if (id == R.id.btnReply) {
            showReplyDialog(item.getId(), item.getUserName());
        } else if (id == R.id.btnLike) {
            reactToComment(item.getId(), 1);
        } else if (id == R.id.btnDislike) {
            reactToComment(item.getId(), -1);
        }
    }

    /**
     * Consumes the long press (returns true) only when an item exists, after opening the comment
     * menu with a handler that can reply or reload after a delete.
     */
    private boolean onCommentLongClick(Context ctx, BaseQuickAdapter<?, ?> ignored, View view, int position) {
        CommentBean item = adapter.getItem(position);
        if (item == null) return false;
        CommentActions.showCommentMenu(ctx, item, new CommentActionHandler(this), disposables);
        return true;
    }

    /**
     * Fetches page `page` with 20 comments per page in the current sort order. On success the
     * total, the title and the listener are updated. Page 1 replaces the adapter data, even with a
     * null list, and later pages append only non-empty lists. Any failure hides the progress bar
     * and falls back to showEmptyState, giving a later page its number back so the next
     * loadNextPage asks for it again.
     */
    public final void loadComments() {
        if (contentId <= 0) {
            return;
        }
        // The visible progress bar also marks a request in flight, which is what loadNextPage
        // checks before paging.
        progressBar.setVisibility(View.VISIBLE);
        if (listRequest != null) listRequest.dispose();
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getCommentList(contentId, page, 20, sortOrder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Page<CommentBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        listRequest = d;
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<Page<CommentBean>> result) {
                        progressBar.setVisibility(View.GONE);
                        if (result == null || !result.isSuccess() || result.getData() == null) {
                            if (page > 1) page--;
                            showEmptyState();
                            return;
                        }
                        Page<CommentBean> commentPage = result.getData();
                        totalCount = commentPage.getTotal();
                        titleView.setText(CountFormatter.format(totalCount) + " 条评论");
                        if (countListener != null) {
                            countListener.onCountChanged(totalCount);
                        }
                        List<CommentBean> content = commentPage.getList();
                        if (page == 1) {
                            adapter.setNewData(content);
                        } else if (content != null && !content.isEmpty()) {
                            adapter.addData(content);
                        }
                        // Decided after the merge, so a page-1 result with no comments shows the
                        // empty view, with the empty-list text also after a failed load set the
                        // retry text, and any listed rows hide it.
                        if (adapter.getItemCount() == 0) {
                            emptyView.setText("暂无评论，快来抢沙发吧");
                            emptyView.setOnClickListener(null);
                        }
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        if (page > 1) page--;
                        showEmptyState();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Pages only when no load is in flight and fewer rows are shown than the server's total. With
     * totalCount 45 and 40 rows, page moves from 2 to 3; with 45 rows it stops.
     */
    public final void loadNextPage() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (adapter.getItemCount() >= totalCount) {
            return;
        }
        page += 1;
        loadComments();
    }

    /**
     * Requires login, otherwise it opens the login screen and returns. A parentId > 0 titles the
     * dialog as a reply to nickname. The dialog sits in a one-element array because the submit
     * listener is built before the dialog exists, yet must dismiss it after a successful post.
     */
    public final void showReplyDialog(int parentId, String nickname) {
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }
        String title = parentId > 0 ? "回复 @" + nickname : "发表评论";
        final CommentInputDialog[] dialogHolder = new CommentInputDialog[1];
        CommentInputDialog dialog = new CommentInputDialog(context, title, "", new CommentInputDialog.OnSubmitListener() {
            @Override
            public void onSubmit(@NonNull String content) {
                // Blank input is rejected with a toast and the dialog stays open; otherwise the
                // trimmed text is posted.
                if (content.trim().isEmpty()) {
                    Toast.makeText(context, "评论不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                postComment(content.trim(), parentId, () -> dialogHolder[0].dismiss());
            }

            @Override
            public void onCancel() {
                // Empty
            }

            @Override
            public void onError(@NonNull String message) {
                if (!message.isEmpty()) {
                    ToastUtils.show(context.getApplicationContext(), message);
                }
            }
        });
        dialogHolder[0] = dialog;
        dialog.show();
    }

    /**
     * Builds the body with parentId in both parent positions and a fresh random UUID on every
     * call. On success it reloads from page 1 and then runs onSuccess, which closes the dialog. A
     * failed result shows the server message or a generic failure text, and a transport error
     * shows a network failure text; in both cases the dialog stays open.
     */
    public final void postComment(String content, int parentId, Runnable onSuccess) {
        MovieCommentCreateBody body = new MovieCommentCreateBody(
                content, parentId, parentId, UUID.randomUUID().toString());
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .postMovieComment(contentId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<MovieCommentPostData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<MovieCommentPostData> result) {
                        if (result != null && result.isSuccess()) {
                            ToastUtils.show(context.getApplicationContext(), "评论已提交");
                            // 发表成功后刷新评论列表
                            page = 1;
                            loadComments();
                            onSuccess.run();
                            return;
                        }
                        String message = result == null ? null : result.getMessage();
                        ToastUtils.show(context.getApplicationContext(),
                                message == null || message.trim().isEmpty() ? "评论提交失败" : message);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.show(context.getApplicationContext(), "评论提交失败，请检查网络后重试");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends one comment's reaction value (1 like, -1 dislike) after the same login check as
     * replies. Success reloads the list from page 1; failure only shows an error toast.
     */
    public final void reactToComment(int commentId, int value) {
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .reactToComment(commentId, new CommentReactionBody(value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<Object> result) {
                        if (result != null && result.isSuccess()) {
                            page = 1;
                            loadComments();
                        } else {
                            ToastUtils.showError(context.getApplicationContext(), "操作失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showError(context.getApplicationContext(), "操作失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Shows the retry message only when nothing is listed, so a failed later page leaves the
     * existing rows in place silently. The empty view then becomes clickable to retry.
     */
    public final void showEmptyState() {
        if (adapter.getItemCount() == 0) {
            emptyView.setText("评论加载失败，点击重试");
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::onRetryClick);
        }
    }

    /**
     * Retry always restarts from page 1.
     */
    private void onRetryClick(View v) {
        page = 1;
        loadComments();
    }
}
