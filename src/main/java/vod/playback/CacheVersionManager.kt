/*
 * Keeps one CacheVersion per video ID in a process-wide singleton backed by a concurrent map, so
 * threads can stamp, query and prune entries. updateVersion overwrites the entry with a fresh
 * timestamp. Freshness checks and pruning compare that timestamp's age with an expiry the caller
 * passes in.
 */
package vod.playback

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class CacheVersionManager private constructor() {

    companion object {
        @Volatile
        private var instance: CacheVersionManager? = null

        /**
         * One hour in milliseconds; only getStats uses it, while the other checks take their
         * expiry as an argument.
         */
        private const val EXPIRY_MILLIS = 60 * 60 * 1000L

        fun getInstance(): CacheVersionManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            return instance ?: synchronized(this) {
                instance ?: CacheVersionManager().also { instance = it }
            }
        }
    }

    private val TAG = "CacheVersionManager"
    private val cacheVersions = ConcurrentHashMap<Int, CacheVersion>()

    fun getVersionValue(vodId: Int): Long {
        // 0 means no version has been recorded for this video.
        return cacheVersions[vodId]?.version ?: 0L
    }

    fun isFresh(vodId: Int, expiryMillis: Long): Boolean {
        val entry = cacheVersions[vodId] ?: return false
        return !entry.isOlderThan(expiryMillis)
    }

    fun updateVersion(vodId: Int, videoName: String? = null) {
        val version = CacheVersion.create(vodId, videoName)
        cacheVersions[vodId] = version
        Log.d(TAG, "更新视频 $vodId 的缓存版本: ${version.version}")
    }

    fun removeVodVersion(vodId: Int) {
        cacheVersions.remove(vodId)
        Log.d(TAG, "清理视频 $vodId 的缓存版本")
    }

    /**
     * Returns how many entries were dropped; an entry whose age exactly equals expiryMillis is
     * kept.
     */
    fun removeExpired(expiryMillis: Long): Int {
        val expiredIds = cacheVersions.entries
            .filter { it.value.isOlderThan(expiryMillis) }
            .map { it.key }
        
        // Removed only while still expired, so a version stamped since the filter above stays.
        expiredIds.forEach { cacheVersions.computeIfPresent(it) { _, v -> if (v.isOlderThan(expiryMillis)) null else v } }
        
        Log.d(TAG, "清理了 ${expiredIds.size} 个过期的缓存版本")
        return expiredIds.size
    }

    fun clearAll() {
        val count = cacheVersions.size
        cacheVersions.clear()
        Log.d(TAG, "清理了所有 $count 个缓存版本")
    }

    fun snapshot(): Map<Int, CacheVersion> {
        // Returns a copy, so edits to it never reach the manager and later updates do not show in
        // it.
        return HashMap(cacheVersions)
    }

    fun getEntry(vodId: Int): CacheVersion? {
        return cacheVersions[vodId]
    }

    fun getStats(): CacheStats {
        val total = cacheVersions.size
        val expired = cacheVersions.values.count { 
            (System.currentTimeMillis() - it.timestamp) > EXPIRY_MILLIS 
        }
        val valid = total - expired
        
        return CacheStats(
            totalCount = total,
            expiredCount = expired,
            validCount = valid
        )
    }

    data class CacheStats(
        val totalCount: Int,
        val expiredCount: Int,
        val validCount: Int
    )
}
