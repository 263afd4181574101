/*
 * The start command (README "Start"; excluded from the normal test run): the backend stand-in up,
 * the real App started as Android starts it (its platform config and version check arrive), then
 * the manifest's launcher activity created and the main looper idled until the first screen has
 * loaded (the bottom bar built, its icons in). It prints the bottom bar's titles, the selected
 * tab and the update prompt, and saves the screen as target/screens/main.png.
 */
package cn.calsavel.vod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import helper.AppConfigStore;
import stubserver.StubServer;

/**
 * Runs the app once under Robolectric with native graphics so views really draw. The class-level
 * setup starts the stub server, then the single test waits through idle() for the app's config,
 * launches the manifest's launcher activity and waits again, through iconsLoaded(), until the tab
 * icons are in. It then reads the visible tabs and any showing dialog, with findText() picking the
 * dialog's first text, and save() renders the window into a Bitmap whose pixels are copied into an
 * AWT image for ImageIO.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void backend() {
        // Runs once for the class, ahead of the test method; the stub server's base URL is printed
        // so the run shows where requests go.
        System.out.println("backend stand-in: " + StubServer.start().base);
    }

    @Test
    public void start() throws Exception {
        // Both the "nav" config entry and the update info must be stored before launching; idle()
        // returns without error at its bound, so the run goes on even if either never arrives.
        idle(() -> AppConfigStore.getConfigValue("nav") != null && AppConfigStore.getAppUpdate() != null);
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and
        // getComponent() below would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible;
        // windowFocusChanged(true) then reports focus as a real window would receive it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
        ViewGroup items = activity.findViewById(R.id.bottom_nav_items);
        idle(() -> iconsLoaded(items));

        List<String> titles = new ArrayList<>();
        String selected = null;
        // Only visible tabs are listed; selected stays null when no visible tab is selected, and
        // if several are selected the last one wins.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView tab = (TextView) items.getChildAt(i);
            if (tab.getVisibility() != View.VISIBLE) continue;
            titles.add(tab.getText().toString());
            if (tab.isSelected()) selected = tab.getText().toString();
        }
        System.out.println("screen: " + activity.getClass().getName());
        System.out.println("bottom bar: " + String.join(" | ", titles));
        System.out.println("selected tab: " + selected);
        // The latest dialog may already be dismissed, so it is reported only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The first TextView in depth-first order is taken as the prompt's title; with none,
            // the prompt is reported just as shown.
            TextView title = findText(dialog.getWindow().getDecorView());
            System.out.println("update prompt: " + (title == null ? "shown" : title.getText()));
        }
        File png = new File("target/screens/main.png");
        save(activity.getWindow().getDecorView(), png);
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    /**
     * Functional interface so lambdas can be passed to idle().
     */
    interface Condition {
        boolean met();
    }

    /** Idles the main looper until the condition holds (at most about 10 s). */
    static void idle(Condition condition) throws InterruptedException {
        // The condition is checked before each round, so one already met costs no sleep; at the
        // bound the loop just stops, and callers cannot tell a timeout from success.
        for (int i = 0; i < 500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs tasks posted by the work that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only tabs whose tag is a non-empty String await an icon, counted missing while the top
     * compound drawable (index 1 of left, top, right, bottom) is null; an empty bar returns false
     * so waiting goes on until tabs exist.
     */
    static boolean iconsLoaded(ViewGroup items) {
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView tab = (TextView) items.getChildAt(i);
            if (tab.getTag() instanceof String && !((String) tab.getTag()).isEmpty()
                    && tab.getCompoundDrawables()[1] == null) return false;
        }
        return items.getChildCount() > 0;
    }

    /**
     * Pre-order depth-first search: returns v itself if it is a TextView, else the first found
     * among its children, or null.
     */
    static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    static void save(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so the view must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // getPixels fills packed ARGB ints row by row with stride w, the same layout setRGB reads
        // with scansize w, so no conversion is needed.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        // Creates target/screens if missing; if it cannot be made, ImageIO.write fails.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
