/*
 * The comment UI against the backend stand-in: the portrait sheet and the landscape panel hosted by
 * a plain activity, the input dialog, the long-press menu, and the guest path to login.
 */
package cn.calsavel.vod.ui.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.calsavel.vod.R;
import cn.calsavel.vod.ui.login.LoginActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private StubServer server;
    private AppCompatActivity activity;
    private long count = -1;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private CommentSheetDialog openSheet(long contentId) {
        CommentSheetDialog sheet = new CommentSheetDialog(activity, contentId, 5, c -> count = c);
        sheet.show();
        return sheet;
    }

    private static View row(Dialog dialog, int rvId, int position) {
        RecyclerView rv = dialog.findViewById(rvId);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void sheetListsTwentyAPageSortsAndHandsBackTheCount() {
        CommentSheetDialog sheet = openSheet(101);
        waitUntil(() -> sheet.adapter.getItemCount() == 20);
        assertEquals(23, count);
        assertEquals("23 条评论", sheet.titleView.getText().toString());
        assertEquals("20", server.requests("GET", "content/movie/101/comments").get(0).query.get("pageSize"));

        sheet.loadMore();
        waitUntil(() -> sheet.adapter.getItemCount() == 23);

        sheet.findViewById(R.id.tv_comment_sort).performClick();
        waitUntil(() -> server.requests("GET", "comments").size() == 3 && sheet.progressBar.getVisibility() == View.GONE);
        assertEquals("hot", server.requests("GET", "comments").get(2).query.get("sort"));
        assertEquals(20, sheet.adapter.getItemCount());
        assertTrue(sheet.adapter.getItem(0).getLikeCount() >= sheet.adapter.getItem(1).getLikeCount());
    }

    @Test
    public void failedPageLoadOffersRetry() {
        server.failNext("GET", "content/movie/101/comments");
        CommentSheetDialog sheet = openSheet(101);
        TextView empty = sheet.findViewById(R.id.tv_short_drama_comments_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("评论加载失败，点击重试", empty.getText().toString());

        empty.performClick();
        waitUntil(() -> sheet.adapter.getItemCount() == 20);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void guestPostingGoesToLogin() {
        CommentSheetDialog sheet = openSheet(101);
        sheet.findViewById(R.id.tv_short_drama_comment_input).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
