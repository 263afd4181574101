/*
 * The player's controls as their screens use them: the progress bar's drag reports the position
 * (and holds off playback updates meanwhile), the speed sheet ticks the current speed and hands
 * back the one chosen, and the "more" sheet hands back speed, quality, sleep timer and clean
 * screen choices.
 */
package cn.calsavel.vod.ui.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.calsavel.vod.R;

/**
 * Unit tests drive three player controls directly in a bare Robolectric activity, with no player
 * behind them. Touch events are fed to the progress bar, the two sheets are shown and their views
 * clicked, and every callback is appended as a string to one list. Each test then compares the
 * whole sequence with a single assertion. The main looper is idled after show so the dialogs'
 * lists are laid out before their children are read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSheetsTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own activity and an empty
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> got = new ArrayList<>();

    @Test
    public void dragOnTheBarReportsThePosition() {
        // The bar is laid out 1000 px wide by hand; the expected values show touch x mapping
        // straight to progress at this width, e.g. x 400 reports 400.
        ShortDramaProgressBar bar = new ShortDramaProgressBar(activity);
        bar.layout(0, 0, 1000, 60);
        bar.setOnSeekBarChangeListener(new ShortDramaProgressBar.OnSeekListener() {
            @Override
            public void onProgressChanged(ShortDramaProgressBar seekBar, int progress, boolean fromUser) {
                got.add(progress + (fromUser ? " user" : ""));
            }

            @Override
            public void onStartTrackingTouch(ShortDramaProgressBar seekBar) {
                got.add("start");
            }

            @Override
            public void onStopTrackingTouch(ShortDramaProgressBar seekBar) {
                got.add("stop");
            }
        });
        // Down at x 100 starts tracking and reports 100 as user-driven.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 30, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 30, 0));
        // A programmatic update during the drag, as playback would send, adds no callback and is
        // overridden: the final progress is the drag's 750, not 900.
        bar.setProgress(900);
        // Drawing into a bitmap-backed canvas runs the draw path while the drag is still active.
        bar.draw(new Canvas(Bitmap.createBitmap(1000, 60, Bitmap.Config.ARGB_8888)));
        // Up at x 750 reports a last user progress, then stop.
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 750, 30, 0));

        assertEquals(List.of("start", "100 user", "400 user", "750 user", "stop"), got);
        assertEquals(750, bar.getProgress());
    }

    @Test
    public void speedSheetTicksTheCurrentSpeedAndHandsBackTheChoice() {
        // Opens with 1.25x as the current speed; the callback records both the speed and its
        // label.
        SpeedDialog dialog = new SpeedDialog(activity, 1.25f, (speed, label) -> got.add(speed + " " + label));
        dialog.show();
        // Idling lets the dialog lay out and the RecyclerView bind its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.rv_speed_list);

        // Six rows: row 3 is 1.25x and carries the tick, row 0 is 3.0x.
        assertEquals(6, list.getChildCount());
        assertEquals("1.25x  ✓", ((TextView) list.getChildAt(3)).getText().toString());
        // Choosing a row reports its speed and label, then dismisses the sheet.
        list.getChildAt(0).performClick();
        assertEquals(List.of("3.0 3.0x"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void moreSheetHandsBackEachChoice() {
        // Current speed 1f, with null and 0 for the other two arguments; each listener method
        // records its choice under its own prefix.
        PlayerMoreDialog dialog = new PlayerMoreDialog(activity, 1f, null, 0, new PlayerMoreDialog.MoreMenuListener() {
            @Override
            public void onSpeedChanged(float speed, String label) {
                got.add("speed " + label);
            }

            @Override
            public void onQualityChanged(String qualityLabel) {
                got.add("quality " + qualityLabel);
            }

            @Override
            public void onSleepTimerChanged(int minutes) {
                got.add("sleep " + minutes);
            }

            @Override
            public void onCleanScreen() {
                got.add("clean");
            }

            @Override
            public void onReport() {
                got.add("report");
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        // Speed and quality report at once; the sleep-timer row opens a separate AlertDialog list
        // instead.
        dialog.findViewById(R.id.btn_speed_15).performClick();
        dialog.findViewById(R.id.btn_quality_720).performClick();
        dialog.findViewById(R.id.ll_more_sleep_timer).performClick();
        // Lets the sleep-timer dialog show before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 2 is the choice reported as sleep 30 below.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The sheet stays open through speed, quality and timer choices, re-ticking the new speed
        // and showing the chosen timer.
        assertEquals("1.5x  ✓", ((TextView) dialog.findViewById(R.id.btn_speed_15)).getText().toString());
        assertEquals("30分钟", ((TextView) dialog.findViewById(R.id.tv_more_sleep_desc)).getText().toString());
        assertTrue(dialog.isShowing());
        // Clean screen reports and closes the sheet; report is never tapped, so it is absent from
        // the list.
        dialog.findViewById(R.id.ll_more_clean_screen).performClick();
        assertEquals(List.of("speed 1.5x", "quality 720P", "sleep 30", "clean"), got);
        assertFalse(dialog.isShowing());
    }
}
