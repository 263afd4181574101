/*
 * MoreSettingsDialog opened from NewPlayActivity's settings button: it finds the title and episode
 * in its host (through the dialog theme's wrapped context) and shows the shared skip rule of the
 * backend stand-in; on an episode with no shared rule (on the ijk play screen), a manual rule is
 * saved for the episode, uploaded for review and the review is withdrawn again. The sleep timer
 * closes the play screen; a manual buffer is stored.
 */
package cn.calsavel.av.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.blankj.utilcode.util.SPUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.calsavel.av.R;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.play.IjkNewPlayActivity;
import cn.calsavel.vod.ui.play.NewPlayActivity;
import stubserver.StubServer;

/**
 * Each test opens a play screen and its settings panel through openPanel; Robolectric runs the
 * activity, the dialogs and the main looper in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsDialogTest {
    /**
     * setUp resets the server before each test, so request logs hold only that test's calls.
     */
    private StubServer s;
    /**
     * Stored by openPanel so the sleep-timer test can check isFinishing afterwards.
     */
    private NewPlayActivity activity;

    /**
     * Starting and resetting here means the play screen's detail and skip-rule requests all reach
     * a freshly reset server.
     */
    @Before
    public void setUp() {
        s = StubServer.start();
        s.reset();
    }

    /**
     * Network replies arrive through posted main-thread work, so each round idles the main looper
     * and then sleeps 20 ms. After 500 rounds (about 10 s) it fails through assertTrue.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so an already-met condition returns without
        // waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the play screen (either kind) on an episode of movie 101, then its settings panel. */
    private Dialog openPanel(Class<? extends NewPlayActivity> screen, int episodeId) throws InterruptedException {
        // Only the vod id is set on the bean; the title and episodes must come from the server.
        VodBean vod = new VodBean();
        vod.setVodId(101);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(NewPlayActivity.KEY_VOD, vod)
                .putExtra(NewPlayActivity.KEY_DEEP_LINK_NID, episodeId);
        // setup() takes the activity through create, start and resume, which begins loading the
        // vod detail.
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        TextView title = activity.findViewById(cn.calsavel.vod.R.id.tv_play_title);
        // The title appears only once the detail has loaded, and the panel needs that loaded title
        // and episode from its host.
        await(() -> "山海行".contentEquals(title.getText()));
        // The settings button shows the panel synchronously, so getLatestDialog returns it right
        // away.
        activity.findViewById(cn.calsavel.vod.R.id.btn_play_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_skip_all)).setChecked(true);
        // switch_skip_all has already been turned on before returning, so every test starts with
        // skipping enabled.
        return dialog;
    }

    @Test
    public void showsTheSharedRuleOfTheHostsEpisode() throws Exception {
        Dialog dialog = openPanel(NewPlayActivity.class, 5001);
        TextView hint = dialog.findViewById(R.id.tv_shared_hint);
        // The shared hint is filled in after the skip-rule/has reply, so the test waits for part
        // of it before comparing the full text.
        await(() -> hint.getText().toString().contains("片头 0~90s"));
        assertEquals("共享时长：片头 0~90s  片尾 1300~1400s  (置信度80%)", hint.getText().toString());
        // The lookup's vod_id query comes from the host's VodBean, 101.
        assertTrue(s.requests("GET", "skip-rule/has").get(0).query.get("vod_id").equals("101"));
    }

    @Test
    public void uploadsAManualRuleAndWithdrawsIt() throws Exception {
        // Episode 5003 is opened on the ijk screen; the saved key and uploaded nid below use 3,
        // not 5003.
        Dialog dialog = openPanel(IjkNewPlayActivity.class, 5003);
        TextView upload = dialog.findViewById(R.id.btn_upload_all);
        // Manual mode, then head progress 60, sets a 60 s intro end.
        dialog.findViewById(R.id.rb_mode_manual).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekbar_head)).setProgress(60);
        upload.performClick();
        // The rule is saved on the click itself, before the upload returns, under the key
        // head_<vodId>_<nid>.
        assertEquals(60, SPUtils.getInstance("skip_config").getInt("head_101_3", -1));
        // The button text changes only after the submit reply arrives.
        await(() -> upload.getText().toString().equals("已上传，审核中..."));
        StubServer.Logged submit = s.requests("POST", "skip-rule/submit").get(0);
        // In the submit body, vod_id is numeric, nid is a string and intro_end carries the seekbar
        // value.
        assertTrue(submit.body.contains("\"vod_id\":101") && submit.body.contains("\"nid\":\"3\"")
                && submit.body.contains("\"intro_end\":60"));

        // Clicking the button again while the rule is under review asks for confirmation before
        // withdrawing it.
        upload.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the cancel reply, the button returns to its upload label.
        await(() -> upload.getText().toString().equals("上传配置"));
        // The cancel body carries id 1.
        assertTrue(s.requests("POST", "skip-rule/cancel").get(0).body.contains("\"id\":1"));
    }

    @Test
    public void sleepTimerClosesThePlayScreen() throws Exception {
        Dialog dialog = openPanel(NewPlayActivity.class, 5001);
        // This option starts a 30-minute timer on the main looper's clock.
        dialog.findViewById(R.id.opt_timer_30).performClick();
        // 29 simulated minutes leave the screen open and the last minute finishes it, so the timer
        // fires at 30 minutes and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualBufferIsStored() throws Exception {
        Dialog dialog = openPanel(NewPlayActivity.class, 5001);
        // Choosing manual mode reveals the manual buffer layout.
        dialog.findViewById(R.id.rb_buffer_mode_manual).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekbar_buffer)).setProgress(45);
        // The manual layout is made visible by the mode change.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_buffer_manual).getVisibility());
        // Both values are written to the default SPUtils store as soon as they change: mode 1 for
        // manual and the seekbar's 45 as seconds.
        assertEquals(1, SPUtils.getInstance().getInt("KEY_BUFFER_MODE"));
        assertEquals(45, SPUtils.getInstance().getInt("KEY_BUFFER_DURATION_SECONDS"));
    }
}
