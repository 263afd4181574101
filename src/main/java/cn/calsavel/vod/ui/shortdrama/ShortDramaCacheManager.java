/*
 * Keeps one process-wide disk cache for short-drama video in a folder under the external cache
 * directory, plus a lazily built upstream factory, both shared by the player and the preloader.
 * getInstance creates the singleton from the application context and its constructor runs
 * initCache; getCache runs it again if the cache is still null. clearCache passes each key of the
 * cache to l_2.l.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.util.Log;

import com.dueeeke.videoplayer.exo.ExoMediaSourceHelper;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;

import da.r_2;
import da.y_2;

import ea.l_2;
import ea.t_2;
import ea.v_2;

import ga.r0_2;

import java.io.File;

public class ShortDramaCacheManager {
    public static final String TAG = "ShortDramaCache";
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes; the long suffix on the last factor makes the result
     * long.
     */
    public static final long CACHE_SIZE_BYTES = 512 * 1024 * 1024L;

    public static volatile ShortDramaCacheManager instance;

    public final Context appContext;
    public v_2 cache;
    public y_2.b_2 upstreamFactory;

    private ShortDramaCacheManager(Context context) {
        this.appContext = context.getApplicationContext();
        initCache();
    }

    public static ShortDramaCacheManager getInstance(Context context) {
        // Double-checked locking on the volatile field; only the first caller's context is used
        // and later contexts are ignored.
        if (instance == null) {
            synchronized (ShortDramaCacheManager.class) {
                if (instance == null) {
                    instance = new ShortDramaCacheManager(context);
                }
            }
        }
        return instance;
    }

    public final synchronized void initCache() {
        if (cache != null) return;
        
        File cacheDir = new File(appContext.getExternalCacheDir(), "short_drama_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        t_2 evictor = new t_2(CACHE_SIZE_BYTES);
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(appContext);
        
        cache = new v_2(cacheDir, evictor, databaseProvider);

        // Share the same cache with the player's media source helper
        try {
            // The same cache is also handed to the ExoMediaSourceHelper singleton; if that fails
            // it is only logged, and the cache can still be reached through getCache.
            ExoMediaSourceHelper helper = ExoMediaSourceHelper.getInstance(appContext);
            helper.setCache(cache);
            Log.i(TAG, "ShortDramaCacheManager initialized with dir: " + cacheDir.getAbsolutePath());
        } catch (Throwable e) {
            Log.w(TAG, "Failed to inject cache into ExoMediaSourceHelper", e);
        }
    }

    public synchronized ea.a_2 getCache() {
        if (cache == null) {
            initCache();
        }
        return cache;
    }

    public synchronized y_2.b_2 getUpstreamFactory() {
        if (upstreamFactory == null) {
            // Built once from the user agent that r0_2.n0 returns for the applicationInfo name,
            // then reused by every preload.
            String userAgent = r0_2.n0(appContext, appContext.getApplicationInfo().name);
            upstreamFactory = new r_2(userAgent, null, 8000, 8000, true);
        }
        return upstreamFactory;
    }

    public synchronized void clearCache() {
        if (cache != null) {
            try {
                // An exception ends the loop at the failing key, so any keys after it stay cached;
                // the cache object itself stays in place.
                for (String key : cache.e()) {
                    l_2.l(cache, key);
                }
            } catch (Throwable t) {
                Log.w(TAG, "clearCache error", t);
            }
        }
    }
}
