/*
 * Shows the comment list for one piece of content in a bottom sheet, with paging, a sort toggle,
 * posting, replies and like or dislike reactions. onCreate wires the views and calls loadComments,
 * which fetches the page held in the page field using sortOrder and either replaces or appends the
 * adapter data. loadMore, the sort toggle, retry, a successful post, a reaction and a delete all
 * set page and call loadComments again. Every successful response updates commentCount, the title
 * and the CountListener. Each network call passes its subscription handle to the shared
 * disposables field, which is also handed to CommentActions; onStart sizes the sheet and lets an
 * upward drag stretch it to full height.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.PlaybackConfig;
import app.auth.Retrofit2Utils;
import app.auth.ToastUtils;
import app.ads.ApiService;
import app.media.CountFormatter;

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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.annotation.NonNull;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

public class CommentSheetDialog extends BottomSheetDialog {
    /**
     * Target sheet height in dp; onStart converts it to pixels and caps it at the screen height.
     */
    public static final int SHEET_HEIGHT_DP = 432;

    /**
     * Narrowed from the long constructor argument; a value of zero or below makes loadComments
     * return without sending any request.
     */
    public final int contentId;
    /**
     * Starts from the caller's value clamped to zero, is overwritten by the total of every
     * successful page load, and is the limit loadMore checks the row count against.
     */
    public long commentCount;
    public final CountListener listener;
    public final CompositeDisposable disposables = new CompositeDisposable();

    public TextView titleView;
    public TextView emptyView;
    public ProgressBar progressBar;
    public CommentAdapter adapter;
    /**
     * 1-based page index sent with each request; every refresh sets it back to 1 first so the
     * response replaces the list instead of being appended.
     */
    public int page = 1;
    /**
     * Always either "latest" or "hot"; the sort toggle flips between the two.
     */
    public String sortOrder = "latest";
    /**
     * The list request last sent; the next loadComments disposes it, so a late answer cannot land
     * on a page or order asked for since.
     */
    private Disposable listRequest;

    public interface CountListener {
        void onCountChanged(long count);
    }

    public CommentSheetDialog(@NonNull Context context, long contentId, long initialCount, CountListener listener) {
        super(context, R.style.BottomSheetDialogStyle);
        this.contentId = (int) contentId;
        this.commentCount = Math.max(0, initialCount);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_short_drama_comments, null);
        setContentView(root);

        titleView = root.findViewById(R.id.tv_comment_title);
        emptyView = root.findViewById(R.id.tv_short_drama_comments_empty);
        progressBar = root.findViewById(R.id.pb_short_drama_comments);
        TextView sortView = root.findViewById(R.id.tv_comment_sort);
        RecyclerView recyclerView = root.findViewById(R.id.rv_short_drama_comments);

        root.findViewById(R.id.iv_comment_close).setOnClickListener(this::onCloseClicked);
        root.findViewById(R.id.tv_short_drama_comment_input).setOnClickListener(this::onInputClicked);
        sortView.setOnClickListener(v -> onSortClicked(sortView, v));

        // Shows the caller's count right away, before the first response arrives and replaces it
        // with the server total.
        titleView.setText(CountFormatter.format(commentCount) + " 条评论");

        adapter = new CommentAdapter(getContext());
        adapter.setOnItemChildClickListener(this::onChildClicked);
        adapter.setOnItemLongClickListener(this::onItemLongClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Loads the next page once the list scrolls near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls (dy > 0) count; with 20 rows the check passes once the
                // last visible position reaches 17, three from the end, and loadMore filters out
                // repeated triggers.
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                if (dy > 0 && layoutManager != null
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    loadMore();
                }
            }
        });

        // The first request uses page 1 and the "latest" order.
        loadComments();
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onInputClicked(View v) {
        showReplyDialog(0, "");
    }

    private void onSortClicked(TextView sortView, View v) {
        // Flipping the order also resets page to 1, so the newly sorted rows replace the old list
        // rather than being appended to rows in the other order.
        sortOrder = "latest".equals(sortOrder) ? "hot" : "latest";
        sortView.setText("latest".equals(sortOrder) ? "最新" : "最热");
        page = 1;
        loadComments();
    }

    private void onChildClicked(BaseQuickAdapter adapter, View view, int position) {
        // Reads from the adapter field rather than the parameter; a null item ends the click
        // without any action.
        CommentBean comment = this.adapter.getItem(position);
        if (comment == null) return;
        if (view.getId() == R.id.btnReply) {
            showReplyDialog(comment.getId(), comment.getUserName());
        } else if (view.getId() == R.id.btnLike) {
            reactToComment(comment.getId(), 1);
        } else if (view.getId() == R.id.btnDislike) {
            reactToComment(comment.getId(), -1);
        }
    }

    private boolean onItemLongClicked(BaseQuickAdapter adapter, View view, int position) {
        CommentBean comment = this.adapter.getItem(position);
        if (comment == null) return false;
        CommentActions.showCommentMenu(getContext(), comment, new ReplyCallback(this), disposables);
        // Returning true marks the long click as handled once the menu is shown.
        return true;
    }

    public final void loadComments() {
        // Without a positive id no request is sent and the spinner stays hidden.
        if (contentId <= 0) return;

        // The visible spinner also serves as the in-flight marker that loadMore checks.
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
                        // A null, unsuccessful or data-less result leaves existing rows in place
                        // and gives a later page its number back, so the next loadMore asks for it
                        // again; the retry text only appears if the list is still empty.
                        if (result == null || !result.isSuccess() || result.getData() == null) {
                            if (page > 1) page--;
                            updateEmptyState();
                            return;
                        }

                        Page<CommentBean> pageData = result.getData();
                        // The server total overwrites the local count, so posts and deletes are
                        // reflected after the reload and the listener gets the same value.
                        commentCount = pageData.getTotal();
                        titleView.setText(CountFormatter.format(commentCount) + " 条评论");
                        if (listener != null) listener.onCountChanged(commentCount);

                        List<CommentBean> list = pageData.getList();
                        // Page 1 always replaces the data, even with a null list; later pages
                        // append only when they bring rows, so an empty page changes nothing.
                        if (page == 1) {
                            adapter.setNewData(list);
                        } else if (list != null && !list.isEmpty()) {
                            adapter.addData(list);
                        }

                        // An empty list shows the empty-list text, also after a failed load set
                        // the retry text.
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
                        updateEmptyState();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final void loadMore() {
        // Skips while a request is in flight, judged by the spinner, so bursts of scroll events
        // cannot advance page twice.
        if (progressBar.getVisibility() == View.VISIBLE) return;
        // Stops once every comment is loaded: with commentCount 45 and 40 rows it moves to page 3,
        // with 45 rows it returns.
        if (adapter.getItemCount() >= commentCount) return;
        page++;
        loadComments();
    }

    public final void showReplyDialog(int parentId, String creatorName) {
        // Guests are sent to the login screen and no input dialog opens.
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }

        // A parentId of 0 means a top-level comment; anything above 0 is a reply to creatorName.
        String title = parentId > 0 ? "回复 @" + creatorName : "发表评论";
        // The callback is built before the dialog exists, so a one-element array lets it reach and
        // dismiss that same dialog later.
        CommentInputDialog[] holder = new CommentInputDialog[1];
        holder[0] = new CommentInputDialog(getContext(), title, "", new CommentInputDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit(@NonNull String content) {
                // Blank or whitespace-only input keeps the dialog open and only shows a toast.
                if (content.trim().isEmpty()) {
                    Toast.makeText(getContext(), "评论不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is dismissed only through onSuccess, so a failed post keeps the typed
                // text on screen.
                postComment(content.trim(), parentId, () -> holder[0].dismiss());
            }

            @Override
            public void onMessage(@NonNull String info) {
                if (info.length() > 0) {
                    Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder[0].show();
    }

    public final void postComment(String content, int parentId, Runnable onSuccess) {
        // A fresh random id is generated for each submission and sent in the request body.
        String requestId = UUID.randomUUID().toString();
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .postMovieComment(contentId, new MovieCommentCreateBody(content, parentId, parentId, requestId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<MovieCommentPostData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<MovieCommentPostData> result) {
                        if (result == null || !result.isSuccess()) {
                            String message = result != null ? result.getMessage() : null;
                            // Prefers the server's message and falls back to fixed text when it is
                            // null or blank; the input dialog stays open.
                            if (message == null || message.trim().isEmpty()) message = "评论提交失败";
                            showToast(message);
                            return;
                        }
                        showToast("评论已提交");
                        // Reloads from page 1 so the new comment and the new total appear;
                        // onSuccess runs as soon as that reload is started, not after it returns.
                        page = 1;
                        loadComments();
                        onSuccess.run();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("评论提交失败，请检查网络后重试");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final void reactToComment(int commentId, int reaction) {
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }

        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .reactToComment(commentId, new CommentReactionBody(reaction))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<Object> result) {
                        // Success reloads from page 1 to show the updated reaction; an
                        // unsuccessful result shows the same toast as a transport error.
                        if (result != null && result.isSuccess()) {
                            page = 1;
                            loadComments();
                        } else {
                            Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final void showToast(String message) {
        // Uses the application context for the message.
        ToastUtils.showMessage(getContext().getApplicationContext(), message);
    }

    public final void updateEmptyState() {
        // Only replaces the empty text and attaches the retry click when there are no rows; a
        // failed later page leaves the list untouched.
        if (adapter.getItemCount() == 0) {
            emptyView.setText("评论加载失败，点击重试");
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::onRetryClicked);
        }
    }

    private void onRetryClicked(View v) {
        // Retrying always restarts from the first page.
        page = 1;
        loadComments();
    }

    @Override
    public void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        FrameLayout sheet = findViewById(R.id.design_bottom_sheet);
        if (sheet == null) return;

        // With density 2.75 this is 432 × 2.75 = 1188 px; on a screen 1000 px tall the min call
        // gives 1000.
        int targetHeight = Math.round(SHEET_HEIGHT_DP * getContext().getResources().getDisplayMetrics().density);
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = Math.min(screenHeight, targetHeight);
        sheet.setLayoutParams(params);

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Holds the raw Y of the last ACTION_DOWN so later MOVE events of the same gesture can
        // measure the drag distance.
        float[] startY = new float[1];
        // An upward drag of more than 24dp stretches the sheet to full height
        View.OnTouchListener touchListener = (v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startY[0] = event.getRawY();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Positive when the finger moved up; raw screen coordinates keep the value steady
                // while the sheet itself moves. At density 3 the threshold is 72 px.
                float dragUp = startY[0] - event.getRawY();
                if (dragUp > 24 * getContext().getResources().getDisplayMetrics().density) {
                    ViewGroup.LayoutParams lp = sheet.getLayoutParams();
                    // The height is switched only once; later MOVE events skip the layout change.
                    if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        sheet.setLayoutParams(lp);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
            // Returning false leaves every event to the sheet's own touch handling.
            return false;
        };
        sheet.setOnTouchListener(touchListener);
        // The drag handle shares the listener and its stored start point.
        View handle = findViewById(R.id.view_comment_sheet_handle);
        if (handle != null) {
            handle.setOnTouchListener(touchListener);
        }
    }
}
