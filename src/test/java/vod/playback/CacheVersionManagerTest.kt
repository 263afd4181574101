/* CacheVersionManager's stamps: fresh after an update, dropped once older than the expiry. */
package vod.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheVersionManagerTest {
    @Test
    fun stampsAgeOut() {
        // The manager is a process-wide singleton, so clearAll keeps earlier stamps out of the
        // counts below.
        val manager = CacheVersionManager.getInstance()
        manager.clearAll()
        manager.updateVersion(7, "剧")
        assertTrue(manager.isFresh(7, 60_000))
        assertEquals(0, manager.removeExpired(60_000))
        // The 5 ms sleep makes the stamp older than the 1 ms expiry, so removeExpired drops
        // exactly 1 and the version of id 7 reads 0 afterwards.
        Thread.sleep(5)
        assertEquals(1, manager.removeExpired(1))
        assertFalse(manager.isFresh(7, 60_000))
        assertEquals(0L, manager.getVersionValue(7))
    }
}
