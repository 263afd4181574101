/*
 * Keeps the set of content ids known to be short dramas in memory and mirrors it to
 * SharedPreferences as strings. The set is loaded lazily once per process, on the first containsId
 * or addId call. Each new id triggers a full rewrite of the stored set on a background thread.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import cn.calsavel.vod.App;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 短剧ID持久化存储管理类
 * 将短剧ID集合持久化到SharedPreferences，应用重启后数据不丢失
 */
public final class ShortDramaIdStore {
    
    public static final String PREFS_NAME = "pref_short_drama_id_store";
    public static final String KEY_IDS = "key_short_drama_ids";
    
    // 内存缓存，减少SharedPreferences读取次数
    public static final Set<Long> ids = Collections.synchronizedSet(new HashSet<>());
    public static volatile boolean loaded = false;
    
    /**
     * 加载短剧ID集合（懒加载，首次访问时从SharedPreferences加载）
     */
    public static void loadIds() {
        // Double-checked loading: the volatile flag lets later calls skip the lock, and the second
        // check inside the lock stops two threads from both reading the prefs.
        if (loaded) {
            return;
        }
        synchronized (ids) {
            if (loaded) {
                return;
            }
            try {
                Context context = App.getAppContext();
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    Set<String> stored = prefs.getStringSet(KEY_IDS, null);
                    if (stored != null) {
                        for (String idStr : stored) {
                            try {
                                // Entries that are not numbers are skipped one by one, so one bad
                                // string does not drop the rest.
                                ids.add(Long.parseLong(idStr));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // 忽略读取错误，使用空集合
            }
            // Set even when the context is null or the read failed, so loading is never retried in
            // this process and the set starts empty.
            loaded = true;
        }
    }
    
    /**
     * 检查ID是否在短剧ID集合中
     * 
     * @param contentId 视频ID
     * @return true表示属于短剧ID
     */
    public static boolean containsId(long contentId) {
        if (contentId <= 0) {
            return false;
        }
        // Ids of zero or below are never stored, so they are rejected before any loading happens.
        loadIds();
        return ids.contains(contentId);
    }
    
    /**
     * 保存短剧ID集合到SharedPreferences
     * Synchronized so that the copy and the write of one save happen together: a later save copies
     * a set at least as full as an earlier one and also writes after it.
     */
    public static synchronized void saveIds() {
        try {
            Context context = App.getAppContext();
            if (context == null) {
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> stored = new HashSet<>();
            // Iterating a synchronized set requires holding its lock, and copying under the lock
            // keeps the prefs write itself outside it.
            synchronized (ids) {
                for (Long id : ids) {
                    stored.add(String.valueOf(id));
                }
            }
            prefs.edit()
                    .putStringSet(KEY_IDS, stored)
                    .apply();
        } catch (Exception ignore) {
        }
    }
    
    /**
     * 添加短剧ID到存储
     * 
     * @param contentId 视频ID（必须大于0）
     */
    public static void addId(long contentId) {
        if (contentId <= 0) {
            return;
        }
        loadIds();
        // add returns false for a duplicate id, so a repeat call starts no save thread.
        if (ids.add(contentId)) {
            saveIdsAsync();
        }
    }
    
    /**
     * 异步保存短剧ID集合（避免阻塞主线程）
     */
    public static void saveIdsAsync() {
        // Starts a new thread for each save. Each save writes the whole current set, so a later
        // save also includes ids added after an earlier one started.
        new Thread(() -> {
            saveIds();
        }).start();
    }
}
