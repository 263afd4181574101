/*
 * The comment UI against the backend stand-in: the portrait sheet and the landscape panel hosted by
 * a plain activity, the input dialog, the long-press menu (CommentActions), and the guest path to
 * login; a failed next page is asked for again, and a page still on its way when the order flips is
 * dropped. Content 101 of the seed has 23 comments (id 21 is the demo user's), content 102 has two.
 */
package cn.calsavel.vod.ui.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.play.CommentAdapter;
import cn.calsavel.vod.ui.play.CommentInputDialog;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private StubServer server;
    private AppCompatActivity activity;
    /**
     * The count stays -1 until a sheet or panel hands one back through its callback.
     */
    private long count = -1;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        // A plain AppCompatActivity hosts both the sheet and the panel.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private CommentSheetDialog openSheet(long contentId) {
        // The callback stores each count the sheet hands back in the count field, where the tests
        // read it.
        CommentSheetDialog sheet = new CommentSheetDialog(activity, contentId, 5, c -> count = c);
        sheet.show();
        return sheet;
    }

    private LandscapeCommentPanel openPanel(long contentId) {
        // The drawer is inflated without a parent, made visible and set as the content view. Being
        // attached to a window lets its RecyclerView lay out rows.
        View root = LayoutInflater.from(activity).inflate(R.layout.layout_landscape_comments_drawer, null);
        root.setVisibility(View.VISIBLE);
        activity.setContentView(root);
        LandscapeCommentPanel panel = new LandscapeCommentPanel(activity, root, () -> { }, c -> count = c);
        // bindContent starts loading the first page of the given content.
        panel.bindContent(contentId, 0);
        return panel;
    }

    /**
     * Rows exist only after data arrives and layout runs, so the helper waits for the holder at
     * that position before returning its view.
     */
    private static View row(View container, int rvId, int position) {
        RecyclerView rv = container.findViewById(rvId);
        TestSupport.await("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicking the opener must show the comment input as the latest dialog. The helper types the
     * text and presses send, then returns the dialog so callers can check whether it closed.
     */
    private static CommentInputDialog submit(View opener, String text) {
        opener.performClick();
        CommentInputDialog input = (CommentInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comment_input)).setText(text);
        input.findViewById(R.id.tv_comment_input_send).performClick();
        return input;
    }

    private static AlertDialog longPress(View row) {
        row.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sheetListsTwentyAPageSortsAndHandsBackTheCount() {
        CommentSheetDialog sheet = openSheet(101);
        TestSupport.await("page 1", () -> sheet.adapter.getItemCount() == 20);
        // The count handed back is the server's total of 23, not the 20 rows shown.
        assertEquals(23, count);
        assertEquals("23 条评论", sheet.titleView.getText().toString());
        // The first comments request asks for 20 rows a page.
        assertEquals("20", server.requests("GET", "content/movie/101/comments").get(0).query.get("pageSize"));

        // Page 2 holds the remaining 3 of 23 comments.
        sheet.loadMore();
        TestSupport.await("page 2", () -> sheet.adapter.getItemCount() == 23);

        sheet.findViewById(R.id.tv_comment_sort).performClick();
        // Flipping the sort is the third comments request, after pages 1 and 2. The wait also
        // needs the progress bar hidden, so the list has been replaced before it is checked.
        TestSupport.await("hot", () -> server.requests("GET", "comments").size() == 3
                && sheet.progressBar.getVisibility() == View.GONE);
        assertEquals("hot", server.requests("GET", "comments").get(2).query.get("sort"));
        // The hot order restarts at one page of 20 rows, with the first row liked at least as much
        // as the second.
        assertEquals(20, sheet.adapter.getItemCount());
        assertTrue(sheet.adapter.getItem(0).getLikeCount() >= sheet.adapter.getItem(1).getLikeCount());
    }

    @Test
    public void failedPageLoadOffersRetry() {
        // failNext makes the next matching request fail, so the first page load fails and the
        // sheet shows its retry text.
        server.failNext("GET", "content/movie/101/comments");
        CommentSheetDialog sheet = openSheet(101);
        TextView empty = sheet.findViewById(R.id.tv_short_drama_comments_empty);
        TestSupport.await("retry text", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("评论加载失败，点击重试", empty.getText().toString());

        // Tapping the empty view loads page 1 again and hides the retry text.
        empty.performClick();
        TestSupport.await("reloaded", () -> sheet.adapter.getItemCount() == 20);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() {
        CommentSheetDialog sheet = openSheet(101);
        // The same routine runs first on the sheet, then on a landscape panel for the same
        // content.
        failOnceThenLoad("sheet", sheet.adapter, sheet.progressBar, sheet::loadMore);
        LandscapeCommentPanel panel = openPanel(101);
        failOnceThenLoad("panel", panel.adapter, panel.progressBar, panel::loadNextPage);
    }

    /** Page 2 of content 101 fails once; the next scroll asks for it again and its 3 rows come. */
    private void failOnceThenLoad(String where, CommentAdapter adapter, ProgressBar progress, Runnable nextPage) {
        TestSupport.await(where + " page 1", () -> adapter.getItemCount() == 20);
        server.failNext("GET", "comments");
        // This call meets the armed failure.
        nextPage.run();
        // The progress bar hiding marks the failed request as finished.
        TestSupport.await(where + " failed", () -> progress.getVisibility() == View.GONE);
        // The second call must fetch page 2 again; 23 rows show that the failure did not leave the
        // list treating page 2 as done.
        nextPage.run();
        TestSupport.await(where + " page 2", () -> adapter.getItemCount() == 23);
    }

    @Test
    public void aLaterPageAnsweringAfterTheSortFlipIsDropped() throws InterruptedException {
        CommentSheetDialog sheet = openSheet(101);
        TestSupport.await("page 1", () -> sheet.adapter.getItemCount() == 20);
        List<Integer> shown = new ArrayList<>();
        // The observer records the row count only on full onChanged notifications, not on range
        // inserts.
        sheet.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.add(sheet.adapter.getItemCount());
            }
        });
        sheet.loadMore();
        // page 2 is answered and its answer left waiting on the main looper while the order is flipped
        for (int i = 0; i < 200 && server.requests("GET", "comments").size() < 2; i++) Thread.sleep(10);
        Thread.sleep(300);
        sheet.findViewById(R.id.tv_comment_sort).performClick();
        TestSupport.await("an answer shown", () -> !shown.isEmpty());
        // Exactly one full refresh, with 20 rows, must be seen, so page 2's late answer added
        // nothing after the order flipped.
        assertEquals(List.of(20), shown);
        assertEquals("hot", server.requests("GET", "comments").get(2).query.get("sort"));
    }

    @Test
    public void guestPostingGoesToLogin() {
        CommentSheetDialog sheet = openSheet(101);
        // Without loginDemo the user is a guest. LoginActivity is started inside the click, so it
        // is read without waiting.
        sheet.findViewById(R.id.tv_short_drama_comment_input).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postedCommentIsListedFirst() {
        TestSupport.loginDemo();
        CommentSheetDialog sheet = openSheet(101);
        TestSupport.await("page 1", () -> sheet.adapter.getItemCount() == 20);
        // The text is sent with spaces around it, and the listed content is checked trimmed.
        CommentInputDialog input = submit(sheet.findViewById(R.id.tv_short_drama_comment_input), " 第一次评论 ");
        // Posting closes the input and hands back a count one above 23.
        TestSupport.await("posted", () -> !input.isShowing() && count == 24);
        TestSupport.await("listed", () -> "第一次评论".equals(sheet.adapter.getItem(0).getContent()));
        assertEquals("演示用户", sheet.adapter.getItem(0).getUserName());
    }

    @Test
    public void emptyPostIsRefused() {
        TestSupport.loginDemo();
        CommentSheetDialog sheet = openSheet(101);
        // Input made only of spaces is refused before any POST is sent, and the dialog stays open.
        CommentInputDialog input = submit(sheet.findViewById(R.id.tv_short_drama_comment_input), "   ");
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        assertTrue(server.requests("POST", "comments").isEmpty());
    }

    @Test
    public void panelReplyNamesWhomItAnswers() {
        TestSupport.loginDemo();
        LandscapeCommentPanel panel = openPanel(102);
        TestSupport.await("list", () -> panel.adapter.getItemCount() == 2);
        // The reply button of row 0 in content 102 opens the input addressed to that comment's
        // author.
        View reply = row(activity.getWindow().getDecorView(), R.id.rv_landscape_comments, 0).findViewById(R.id.btnReply);
        CommentInputDialog input = submit(reply, "同感");
        assertEquals("回复 @阿光", ((TextView) input.findViewById(R.id.tv_comment_input_title)).getText().toString());
        // The reply is listed first, making three rows, with the answered author as its reply
        // user.
        TestSupport.await("reply listed", () -> panel.adapter.getItemCount() == 3);
        assertEquals("同感", panel.adapter.getItem(0).getContent());
        assertEquals("阿光", panel.adapter.getItem(0).getReplyUserName());
    }

    @Test
    public void likeChangesTheCount() {
        TestSupport.loginDemo();
        LandscapeCommentPanel panel = openPanel(102);
        TestSupport.await("list", () -> panel.adapter.getItemCount() == 2);
        View decor = activity.getWindow().getDecorView();
        // Liking row 0 must raise its like count to 2, both in the adapter and in the button text.
        row(decor, R.id.rv_landscape_comments, 0).findViewById(R.id.btnLike).performClick();
        TestSupport.await("liked", () -> panel.adapter.getItem(0).getLikeCount() == 2);
        // The row is looked up again on each poll, because binding may have replaced the view
        // holder.
        TestSupport.await("shown", () -> "赞 2".equals(((TextView) row(decor, R.id.rv_landscape_comments, 0)
                .findViewById(R.id.btnLike)).getText().toString()));
    }

    @Test
    public void menuDeletesOwnComment() {
        TestSupport.loginDemo();
        CommentSheetDialog sheet = openSheet(101);
        TestSupport.await("page 1", () -> sheet.adapter.getItemCount() == 20);
        // Row 2 is the demo user's own comment, so its menu's third entry is delete.
        assertEquals("有点上头", sheet.adapter.getItem(2).getContent());
        AlertDialog menu = longPress(row(sheet.getWindow().getDecorView(), R.id.rv_short_drama_comments, 2));
        assertEquals("删除", menu.getListView().getAdapter().getItem(2));
        // Position 2 picks delete. The count then drops by one to 22, and the next comment moves
        // into row 2.
        menu.getListView().performItemClick(null, 2, 2);
        TestSupport.await("deleted", () -> count == 22);
        assertEquals("评论已删除", ShadowToast.getTextOfLatestToast());
        assertEquals("台词写得好", sheet.adapter.getItem(2).getContent());
    }

    @Test
    public void menuCopiesAndReportsOthersComment() {
        TestSupport.loginDemo();
        CommentSheetDialog sheet = openSheet(101);
        TestSupport.await("page 1", () -> sheet.adapter.getItemCount() == 20);
        View decor = sheet.getWindow().getDecorView();
        AlertDialog menu = longPress(row(decor, R.id.rv_short_drama_comments, 0));
        // Row 0 belongs to another user, so its third entry is report.
        assertEquals("举报", menu.getListView().getAdapter().getItem(2));
        // Position 1 copies the comment text to the clipboard.
        menu.getListView().performItemClick(null, 1, 1);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("主角终于开窍了", cm.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(row(decor, R.id.rv_short_drama_comments, 0)).getListView().performItemClick(null, 2, 2);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // The report is confirmed without choosing a reason, and the POST body for comment 23
        // carries the value "other".
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("reported", () -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests("POST", "content/comment/23/report").get(0).body.contains("\"other\""));
    }
}
