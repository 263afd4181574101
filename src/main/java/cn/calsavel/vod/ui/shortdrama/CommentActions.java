/*
 * Holds the long-press menu for a comment and the actions behind it: reply, copy to the clipboard,
 * delete for the user's own comment and report for anyone else's. Reply and the post-delete
 * refresh go back to the caller through ActionCallback, while delete and report send their own
 * requests and show toasts for the outcome. All subscription handles go into the disposables
 * passed in by the caller.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.auth.PlaybackConfig;
import app.auth.Retrofit2Utils;
import app.auth.ToastUtils;
import app.ads.ApiService;

import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.CommentBean;
import cn.calsavel.vod.netservice.dto.CommentReportBody;
import cn.calsavel.vod.ui.login.LoginActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class CommentActions {

    /**
     * Implemented by the owning screen; onDeleted is called only after a successful delete.
     */
    public interface ActionCallback {
        void onReply(CommentBean comment);

        void onDeleted();
    }

    public static void showCommentMenu(Context context, CommentBean comment, ActionCallback callback,
                         CompositeDisposable disposables) {
        // Both ids are turned into strings before comparing, so a user id of 42 matches a comment
        // user id of 42 whatever their types; without user info the comment never counts as own.
        boolean isOwnComment = PlaybackConfig.getUserInfo() != null
                && String.valueOf(PlaybackConfig.getUserInfo().getId()).equals(String.valueOf(comment.getUserId()));

        // The third entry differs, but both arrays keep reply at 0 and copy at 1.
        String[] menus = isOwnComment
                ? new String[]{"回复", "复制", "删除"}
                : new String[]{"回复", "复制", "举报"};

        new AlertDialog.Builder(context)
                .setItems(menus, (dialog, which) -> {
                    // which is the tapped index; index 2 is resolved with the same isOwnComment
                    // flag that built the list, so it maps to delete or report correctly.
                    if (which == 0) {
                        callback.onReply(comment);
                    } else if (which == 1) {
                        copyComment(context, comment.getContent());
                    } else if (isOwnComment) {
                        deleteComment(context, comment, callback, disposables);
                    } else {
                        showReportDialog(context, comment, callback, disposables);
                    }
                })
                .show();
    }

    public static void copyComment(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service skips the copy, yet the confirmation toast below is still
        // shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("评论", text));
        }
        ToastUtils.showToast(context.getApplicationContext(), "已复制评论");
    }

    public static void deleteComment(Context context, CommentBean comment, ActionCallback callback,
                               CompositeDisposable disposables) {
        // Guests are sent to login before any request is made.
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }

        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .deleteComment(comment.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseResult<Object> result) {
                        ToastUtils.showToast(context.getApplicationContext(),
                                result != null && result.isSuccess() ? "评论已删除" : "删除失败");
                        // The callback, and so the list reload, fires only when the server reports
                        // success; a failed result only shows the failure toast.
                        if (result != null && result.isSuccess()) {
                            callback.onDeleted();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(context.getApplicationContext(), "删除失败，请稍后重试");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public static void showReportDialog(Context context, CommentBean comment, ActionCallback callback,
                                  CompositeDisposable disposables) {
        if (!PlaybackConfig.isLoggedIn()) {
            LoginActivity.Companion.start();
            return;
        }

        // The input view is captured by the submit lambda, so the reason is read when the user
        // taps submit, not when the dialog opens.
        EditText reasonInput = new EditText(context);
        reasonInput.setHint("填写举报理由（选填）");
        new AlertDialog.Builder(context)
                .setTitle("举报评论")
                .setView(reasonInput)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (dialog, which) -> submitReport(comment, reasonInput, disposables, context, dialog, which))
                .show();
    }

    public static void submitReport(CommentBean comment, EditText reasonInput,
                              CompositeDisposable disposables, Context context,
                              DialogInterface dialog, int which) {
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .reportComment(comment.getId(), new CommentReportBody("other", reasonInput.getText().toString().trim()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportObserver(disposables, context));
    }
}
