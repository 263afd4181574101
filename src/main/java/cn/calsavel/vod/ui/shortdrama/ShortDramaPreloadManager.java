/*
 * Fills the shared short-drama cache with the start of the next video on one low-priority
 * background thread. startPreload cancels any running job, records the URL and a new cancel flag,
 * and submits preloadUrl. For HLS it caches the playlist, follows the first variant of a master
 * playlist, and caches the first segment; for other URLs it caches the first megabyte. Each
 * blocking step checks the job's own flag again, so cancelCurrentPreload stops work both through
 * that flag and through Future interruption.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShortDramaPreloadManager {
    public static final String TAG = "ShortDramaPreload";

    public static volatile ShortDramaPreloadManager instance;

    public final Context appContext;
    public final ExecutorService executor;
    /**
     * Used only by fetchM3u8Content to read playlist text, with timeouts of 5 and 10 seconds.
     */
    public final OkHttpClient httpClient;

    /**
     * These three fields are guarded by this object's lock. currentUrl is cleared only by a
     * cancel.
     */
    public String currentUrl = null;
    public Future<?> preloadTask = null;
    public AtomicBoolean cancelFlag = null;

    /**
     * 1024 * 1024 = 1,048,576 bytes, read from offset 0.
     */
    private static final long PROGRESSIVE_PRELOAD_BUFFER = 1024 * 1024L;
    private static final int PRELOAD_SEGMENTS = 1;

    private ShortDramaPreloadManager(Context context) {
        this.appContext = context.getApplicationContext();
        // With a single worker, a new job waits behind an old one until the old one sees its flag
        // or its interrupt.
        this.executor = Executors.newSingleThreadExecutor(ShortDramaPreloadManager::newPreloadThread);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static Thread newPreloadThread(Runnable r) {
        Thread t = new Thread(r, "ShortDramaPreload-Thread");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    public static ShortDramaPreloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ShortDramaPreloadManager.class) {
                if (instance == null) {
                    instance = new ShortDramaPreloadManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized void startPreload(String nextUrl) {
        if (TextUtils.isEmpty(nextUrl)) {
            return;
        }

        // A second call for the URL already recorded does nothing, even if that job has finished,
        // because only a cancel clears currentUrl.
        if (TextUtils.equals(currentUrl, nextUrl)) {
            return;
        }

        cancelCurrentPreload();
        currentUrl = nextUrl;
        cancelFlag = new AtomicBoolean(false);

        // Each job keeps its own flag, so when the field is replaced an older job never sees the
        // newer job's clear flag.
        final AtomicBoolean myFlag = cancelFlag;
        final String urlToPreload = nextUrl;

        preloadTask = executor.submit(() -> preloadSafely(urlToPreload, myFlag));
    }

    private void preloadSafely(String url, AtomicBoolean cancelFlag) {
        try {
            preloadUrl(url, cancelFlag);
        } catch (Throwable t) {
            // Interrupts caused by cancel(true) are not logged. Other failures are logged and
            // dropped, so the worker thread keeps running.
            if (!(t instanceof InterruptedException)) {
                Log.w(TAG, "Preload failed for " + url + ": " + t.getMessage());
            }
        }
    }

    /** The feed's name for startPreload. */
    public void preload(String nextUrl) {
        startPreload(nextUrl);
    }

    /** The feed's name for stopPreload. */
    public void cancelAll() {
        stopPreload();
    }

    public synchronized void stopPreload() {
        cancelCurrentPreload();
    }

    public synchronized void cancelCurrentPreload() {
        if (cancelFlag != null) {
            cancelFlag.set(true);
            cancelFlag = null;
        }
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }
        currentUrl = null;
    }

    public final void preloadUrl(String url, AtomicBoolean cancelFlag) {
        // A job that was cancelled before it began exits here.
        if (cancelFlag.get()) return;
        
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "Start preloading: " + url);

        ShortDramaCacheManager cacheManager = ShortDramaCacheManager.getInstance(appContext);
        Cache cache = cacheManager.getCache();
        HttpDataSource upstreamDataSource = cacheManager.getUpstreamFactory().createDataSource();

        boolean success;
        // Any URL containing ".m3u8" is treated as HLS, including one where it appears only in the
        // query.
        if (url.contains(".m3u8")) {
            success = preloadHls(url, cache, upstreamDataSource, cancelFlag);
        } else {
            success = preloadProgressive(url, cache, upstreamDataSource, cancelFlag);
        }

        // A cancelled job logs nothing, whatever the result.
        if (success && !cancelFlag.get()) {
            long elapsed = System.currentTimeMillis() - startTime;
            Log.i(TAG, "Preload completed successfully in " + elapsed + "ms for: " + url);
        } else if (!cancelFlag.get()) { 
            Log.w(TAG, "Preload skipped or failed for: " + url);
        }
    }

    public final boolean preloadProgressive(String url, Cache cache, DataSource dataSource, AtomicBoolean cancelFlag) {
        try {
            // Only the head of the file is cached
            DataSpec dataSpec = new DataSpec(
                    Uri.parse(url), 0L, PROGRESSIVE_PRELOAD_BUFFER, null
            );
            writeToCache(dataSpec, cache, dataSource, cancelFlag);
            return true;
        } catch (InterruptedException e) {
            Log.d(TAG, "Progressive preload canceled for: " + url);
        } catch (Throwable t) {
            Log.w(TAG, "Progressive preload error: " + t.getMessage());
        }
        return false;
    }

    public final boolean preloadHls(String m3u8Url, Cache cache, DataSource dataSource, AtomicBoolean cancelFlag) {
        try {
            // The playlist goes through the cache, but the text that gets parsed comes
            // from a separate HTTP fetch in fetchM3u8Content.
            DataSpec spec = new DataSpec(Uri.parse(m3u8Url));
            writeToCache(spec, cache, dataSource, cancelFlag);
            
            if (cancelFlag.get()) return false;

            String m3u8Content = fetchM3u8Content(m3u8Url);
            if (TextUtils.isEmpty(m3u8Content) || cancelFlag.get()) return false;

            String actualM3u8Url = m3u8Url;
            
            // Master playlist: follow the first variant stream
            if (m3u8Content.contains("#EXT-X-STREAM-INF")) {
                String variantUrl = parseVariantUrl(m3u8Content);
                if (!TextUtils.isEmpty(variantUrl)) {
                    // From here on, actualM3u8Url is the base passed with each segment URI to
                    // UriUtil.resolve.
                    actualM3u8Url = UriUtil.resolve(m3u8Url, variantUrl);
                    
                    DataSpec variantSpec = new DataSpec(Uri.parse(actualM3u8Url));
                    writeToCache(variantSpec, cache, dataSource, cancelFlag);
                    
                    if (cancelFlag.get()) return false;

                    m3u8Content = fetchM3u8Content(actualM3u8Url);
                    if (TextUtils.isEmpty(m3u8Content) || cancelFlag.get()) return false;
                }
            }

            // For a media playlist listing "#EXTINF:4.0," then "seg0.ts", then "#EXTINF:4.0," then
            // "seg1.ts", only "seg0.ts" is returned because PRELOAD_SEGMENTS is 1.
            List<String> segmentUrls = parseSegmentUrls(m3u8Content, PRELOAD_SEGMENTS);
            
            for (String segUrl : segmentUrls) {
                if (cancelFlag.get()) break;
                String fullSegUrl = UriUtil.resolve(actualM3u8Url, segUrl);
                
                Log.d(TAG, "Preloading HLS segment: " + fullSegUrl);
                
                DataSpec segSpec = new DataSpec(Uri.parse(fullSegUrl));
                writeToCache(segSpec, cache, dataSource, cancelFlag);
            }
            // True only if the flag stayed clear to the end; an empty segment list still gives
            // true if the job was not cancelled.
            return !cancelFlag.get();
        } catch (InterruptedException e) {
            Log.d(TAG, "HLS preload canceled for: " + m3u8Url);
        } catch (Throwable t) {
            Log.w(TAG, "HLS preload error: " + t.getMessage());
        }
        return false;
    }

    /**
     * Caches the bytes of dataSpec from dataSource into cache. Each chunk written checks
     * cancelFlag; once it is set the writer stops and this throws InterruptedException.
     */
    private static void writeToCache(DataSpec dataSpec, Cache cache, DataSource dataSource,
                                     AtomicBoolean cancelFlag) throws IOException, InterruptedException {
        CacheWriter[] writer = new CacheWriter[1];
        writer[0] = new CacheWriter(new CacheDataSource(cache, dataSource), dataSpec, null,
                (requestLength, bytesCached, newBytesCached) -> {
                    if (cancelFlag.get()) writer[0].cancel();
                });
        try {
            writer[0].cache();
        } catch (InterruptedIOException e) {
            throw new InterruptedException("preload cancelled");
        }
    }

    /**
     * Takes the first line after each #EXTINF tag that is neither blank nor a comment; tag lines
     * in between are skipped and the wait continues. Because the size check runs after adding, a
     * maxSegments of 0 or less still returns one URL. On a read error it returns whatever it
     * collected so far.
     */
    public final List<String> parseSegmentUrls(String m3u8Content, int maxSegments) {
        List<String> urls = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(m3u8Content))) {
            String line;
            boolean nextIsSegment = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                
                if (line.startsWith("#EXTINF")) {
                    nextIsSegment = true;
                } else if (nextIsSegment && !line.startsWith("#")) {
                    urls.add(line);
                    nextIsSegment = false;
                    if (urls.size() >= maxSegments) break;
                }
            }
        } catch (Throwable ignored) {}
        return urls;
    }

    /**
     * Returns the URI line after the first #EXT-X-STREAM-INF tag, which is the first listed
     * variant whatever its attributes, or null if there is none.
     */
    public final String parseVariantUrl(String m3u8Content) {
        try (BufferedReader reader = new BufferedReader(new StringReader(m3u8Content))) {
            String line;
            boolean nextIsUrl = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsUrl = true;
                } else if (nextIsUrl && !line.startsWith("#")) {
                    return line;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the body text only when response.isSuccessful() holds and body() is not null; any exception or
     * other response gives null, which preloadHls treats as a reason to stop.
     */
    public final String fetchM3u8Content(String m3u8Url) {
        try {
            Request request = new Request.Builder()
                    .url(m3u8Url)
                    .header("User-Agent", "Mozilla/5.0")
                    .build();

            // try-with-resources closes the response whether or not the body was read.
            try (Response response = httpClient.newCall(request).execute()) {

                if (response.isSuccessful() && response.body() != null) {
                    return response.body().string();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "fetchM3u8Content failed: " + t.getMessage());
        }
        return null;
    }
}
