/*
 * Keeps one process-wide disk cache for short-drama video in a folder under the external cache
 * directory, plus a lazily built upstream factory, both shared by the player and the preloader.
 * getInstance creates the singleton from the application context and its constructor runs
 * initCache; getCache runs it again if the cache is still null. clearCache removes each key of the
 * cache.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.util.Log;

import xyz.doikki.videoplayer.exo.ExoMediaSourceHelper;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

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
    public SimpleCache cache;
    public HttpDataSource.Factory upstreamFactory;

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

        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES);
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(appContext);
        
        cache = new SimpleCache(cacheDir, evictor, databaseProvider);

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

    public synchronized Cache getCache() {
        if (cache == null) {
            initCache();
        }
        return cache;
    }

    public synchronized HttpDataSource.Factory getUpstreamFactory() {
        if (upstreamFactory == null) {
            // Built once from the user agent that Util.getUserAgent returns for the applicationInfo name,
            // then reused by every preload.
            String userAgent = Util.getUserAgent(appContext, appContext.getApplicationInfo().name);
            upstreamFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                    .setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        }
        return upstreamFactory;
    }

    public synchronized void clearCache() {
        if (cache != null) {
            try {
                // An exception ends the loop at the failing key, so any keys after it stay cached;
                // the cache object itself stays in place.
                for (String key : cache.getKeys()) {
                    cache.removeResource(key);
                }
            } catch (Throwable t) {
                Log.w(TAG, "clearCache error", t);
            }
        }
    }
}
