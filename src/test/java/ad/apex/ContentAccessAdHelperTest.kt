/*
 * ContentAccessAdHelper against the backend stand-in: the rewarded-ad unlock as UnlockDialog calls
 * it (prepare, the in-app rewarded overlay, complete, the access check, the client grant), a
 * prepare the backend refuses, the pre-roll before playback, and relative media URLs.
 */
package ad.apex

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.access.VodAccess
import app.ads.ContentAccessCheckResult
import app.auth.PlaybackConfig
import cn.calsavel.vod.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContentAccessAdHelperTest {
    private lateinit var server: StubServer
    private lateinit var activity: Activity
    /**
     * The last unlock callback's (ok, result, message); null until the callback has run, which the
     * awaits poll for.
     */
    private var outcome: Triple<Boolean, ContentAccessCheckResult?, String?>? = null

    @Before
    fun setUp() {
        server = StubServer.start()
        server.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = PlaybackConfig.clearLoginState()

    /**
     * Runs main-looper tasks due within the given simulated seconds; no real time passes.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The views of a dialog built in code, depth first. */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /** Episode 5 of drama 101 is unlocked by a rewarded ad; UnlockDialog's arguments, in its order. */
    private fun unlockEpisode5() = ContentAccessAdHelper.prepareRewardedAccess(
        activity, 101, 0, 10105, 0, "episode", 10105, "reward_custom", "episode", 0, "short_drama",
    ) { ok, result, msg -> outcome = Triple(ok, result, msg) }

    @Test
    fun watchingTheRewardedAdUnlocksTheEpisode() {
        TestSupport.loginDemo()
        unlockEpisode5()
        TestSupport.await("rewarded overlay") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The close button is found by its label; trim lets padding spaces around the label still
        // match.
        val close = texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString().trim() == "关闭" }
        // The close button stays hidden at first and is visible once 6 simulated seconds have
        // passed.
        assertEquals(View.GONE, close.visibility)
        advance(6)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        TestSupport.await("unlock outcome") { outcome != null }
        // The result object is compared with itself, so only ok and the message are really
        // checked.
        assertEquals(Triple(true, outcome!!.second, "广告解锁成功"), outcome)
        assertTrue(VodAccess.isGrantCached(101, "episode", 10105))
        // The access check must name the episode, 10105.
        assertTrue(server.requests("POST", "content/access/check")[0].body.contains("\"episodeId\":10105"))
        assertEquals(1, server.requests("POST", "rewarded/complete").size)
    }

    @Test
    fun aRefusedPrepareReportsTheBackendMessage() {
        // No login here, so prepare is refused and no overlay appears.
        unlockEpisode5()
        TestSupport.await("unlock outcome") { outcome != null }
        assertEquals(Triple(false, null, "请先登录"), outcome)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun preRollRunsItsContinuationOnceAfterTheSkipLock() {
        var finished = 0
        ContentAccessAdHelper.playPreRollAd(activity, 101, "preroll_image", false) { finished++ }
        TestSupport.await("pre-roll") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The skip label is the last TextView in depth-first order.
        val skip = texts(ShadowDialog.getLatestDialog().window!!.decorView).last()
        assertEquals("3s 后可跳过", skip.text.toString())
        skip.performClick()
        advance(3)
        // The click made during the 3-second lock is ignored, and the continuation has not run by
        // itself.
        assertEquals(0, finished)
        skip.performClick()
        advance(20)
        // Twenty more seconds let any delayed close finish; a count of exactly 1 shows the
        // continuation ran once.
        assertEquals(1, finished)
    }

    @Test
    fun relativeMediaUrlsResolveOnTheServer() {
        assertEquals(server.base + "/media/ad/ad_material.png", ContentAccessAdHelper.resolveMediaUrl("media/ad/ad_material.png"))
    }
}
