/*
 * Remembers the activity in front: MainActivity attaches itself on every resume and releases the
 * reference when it is destroyed. Held weakly, so a forgotten release keeps no screen alive.
 */
package helper;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityTracker {
    private static WeakReference<Activity> current;

    private ActivityTracker() {
    }

    public static void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static void release() {
        current = null;
    }
}
