/*
 * Start-up work tied to the login: after a login or token refresh the push registration is
 * scheduled (schedulePushInitialDrm); on logout it is cancelled. The app has no push service here,
 * so both only log.
 */
package cn.calsavel.vod.utils;

import android.content.Context;
import android.util.Log;

public final class StartupManager {
    private static StartupManager instance;

    private StartupManager() {
    }

    public static synchronized StartupManager getInstance(Context context) {
        if (instance == null) instance = new StartupManager();
        return instance;
    }

    public void schedulePushInitialDrm() {
        Log.d("StartupManager", "push registration scheduled");
    }

    public void cancelScheduledTasks() {
        Log.d("StartupManager", "scheduled tasks cancelled");
    }
}
