/*
 * Immutable stamp of when a video's cache entry was recorded, with age checks measured against the
 * current clock.
 */
package vod.playback

data class CacheVersion(
    val vodId: Int,
    val version: Long,
    val timestamp: Long,
    val videoName: String? = null
) {
    companion object Factory {
        // The current time serves as both the version and the timestamp.
        fun create(vodId: Int, videoName: String? = null): CacheVersion {
            val timestamp = System.currentTimeMillis()
            return CacheVersion(
                vodId = vodId,
                version = timestamp,
                timestamp = timestamp,
                videoName = videoName
            )
        }
    }

    fun getAgeMillis(): Long = System.currentTimeMillis() - timestamp

    /**
     * The comparison is strict: created at 1000 and checked at 4000, isOlderThan(3000) is false
     * and isOlderThan(2999) is true.
     */
    fun isOlderThan(millis: Long): Boolean = getAgeMillis() > millis
}
