/*
 * The jobs of UnifiedAdManager against the backend stand-in (stubs/server, AdRoutes): each entry
 * resolves its placement from the client-config endpoint and shows it with the code's own direct
 * renderers; events reach the stand-in; the daily cap, the provider (SDK absent) path and the
 * placement queries for other screens, the VIP-free skip (the stand-in user is no VIP: a test makes one).
 */
package ad.apex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.ClientAdPlacement
import app.auth.PlaybackConfig
import cn.calsavel.vod.bean.LoginData
import com.google.gson.Gson
import cn.calsavel.vod.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.AdRoutes
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnifiedAdManagerTest {
    private lateinit var server: StubServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = StubServer.start()
        server.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Polls for up to 20 real seconds, idling the main looper every 5 ms so posted callbacks run.
     * It checks the condition once more at the end and fails the test if it never became true.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(what())
    }

    /**
     * Event types reported for one placement code, sorted alphabetically, so the order they
     * arrived in does not matter; e.g. exposure, skip, close are compared as close, exposure,
     * skip.
     */
    private fun events(code: String) =
        server.area(AdRoutes::class.java).events().filter { it["placementCode"].asString == code }.map { it["eventType"].asString }.sorted()

    /**
     * Unlike waitFor, this moves the looper's clock and spends no real time.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun fullscreenShowsTheBackendImageAndSkipsAfterSkipSeconds() {
        var finished = 0
        // The placement code "fullscreen" is shown with the fs_image material, the code its events
        // are filed under below.
        UnifiedAdManager.showFullscreenAd(activity, "fullscreen", "short_drama") { finished++ }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("精选短剧 每日更新", dialog.findViewById<TextView>(R.id.tvAdTitle).text.toString())
        val countdown = dialog.findViewById<TextView>(R.id.tvCountdown)
        countdown.performClick()
        // A click before the skip countdown ends neither closes the ad nor runs the continuation.
        assertEquals(0, finished)
        advance(3)
        // After 3 simulated seconds the countdown label turns into the skip text.
        assertEquals("跳过", countdown.text.toString())
        countdown.performClick()
        advance(5)
        assertEquals(1, finished)
        // After the skip click and 5 more seconds, the continuation has run once and the dialog is
        // gone.
        assertTrue(!dialog.isShowing)
        waitFor { events("fs_image") == listOf("close", "exposure", "skip") }
    }

    @Test
    fun interstitialClosesWithItsCloseButton() {
        var dismissed = 0
        UnifiedAdManager.showInterstitialAd(activity, "itl_video", "long_video") { dismissed++ }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The itl_video placement shows its video view.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.vvMaterial).visibility)
        dialog.findViewById<View>(R.id.ivClose).performClick()
        // The dismiss callback runs within the click itself, since the count is checked with no
        // wait.
        assertEquals(1, dismissed)
        waitFor { events("itl_video") == listOf("close", "exposure") }
    }

    @Test
    fun bannerFillsTheContainerAndCloseHidesIt() {
        val group = FrameLayout(activity)
        var closed = 0
        UnifiedAdManager.showBannerAd(activity, group, "banner_image", "long_video") { closed++ }
        // The banner is added to the container as exactly one child.
        waitFor { group.childCount == 1 }
        assertEquals(View.VISIBLE, group.visibility)
        assertEquals("会员专享 免广告", group.findViewById<TextView>(R.id.tvAdTitle).text.toString())
        group.findViewById<View>(R.id.ivClose).performClick()
        assertEquals(View.GONE, group.visibility)
        assertEquals(0, group.childCount)
        // Close hides the container, removes the banner, and calls the close callback exactly
        // once.
        assertEquals(1, closed)
    }

    @Test
    fun bannerClickOpensTheTargetAndIsReported() {
        val group = FrameLayout(activity)
        UnifiedAdManager.showBannerAd(activity, group, "banner_image")
        waitFor { group.childCount == 1 }
        group.findViewById<View>(R.id.btnAdAction).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.base + "/ad/landing", opened.dataString)
        waitFor { events("banner_image") == listOf("click", "exposure") }
    }

    @Test
    fun splashReportsOnceWhenSkipped() {
        val container = FrameLayout(activity)
        val results = mutableListOf<Boolean>()
        UnifiedAdManager.showSplashAd(activity, container, "splash_image", "all", object : UnifiedAdManager.ResultCallback {
            override fun onResult(success: Boolean) {
                results.add(success)
            }
        })
        waitFor { container.childCount == 1 }
        advance(2)
        container.findViewById<View>(R.id.tvCountdown).performClick()
        advance(9)
        // The countdown is clicked after 2 seconds and then given 9 more; the callback has been
        // told success exactly once, and the splash view is removed.
        assertEquals(listOf(true), results)
        assertEquals(0, container.childCount)
    }

    @Test
    fun shortDramaShowsTheDirectMaterial() {
        UnifiedAdManager.showShortDrama(activity)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("精选短剧", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvAdTitle).text.toString())
        // Both exposure and click are expected, although this test itself clicks nothing.
        waitFor { events("short_video_image") == listOf("click", "exposure") }
    }

    @Test
    fun feedAdHandsThePlacementToTheFeed() {
        var loaded: ClientAdPlacement? = null
        UnifiedAdManager.loadFeedAd(activity, "feed", "short_drama") { loaded = it }
        waitFor { loaded != null }
        // loadFeedAd shows nothing; it hands the resolved placement, with its absolute material
        // URL, to the callback.
        assertEquals("feed_image", loaded!!.readCode())
        assertEquals(server.base + "/media/ad/ad_material.png", loaded!!.materialUrl)
    }

    @Test
    fun placementMissingForTheBusinessIsRetriedWithAll() {
        var resolved: ClientAdPlacement? = null
        // With an empty code, the placement is looked up by business and ad type alone.
        UnifiedAdManager.resolvePlacement("", "short_drama", "interstitial") { resolved = it }
        waitFor { resolved != null }
        assertEquals("itl_video", resolved!!.readCode())
        val asked = server.requests("GET", "client-config").map { it.query["business"] }
        // The short_drama query finds no interstitial, so a second query asks for "all" and
        // returns itl_video.
        assertEquals(listOf("short_drama", "all"), asked)
    }

    @Test
    fun cachedRewardPlacementAnswersTheQueries() {
        var resolved: ClientAdPlacement? = null
        UnifiedAdManager.resolvePlacement("reward_custom", "short_video", "reward_video") { resolved = it }
        waitFor { resolved != null }
        assertTrue(UnifiedAdManager.isRewardVideoEnabled("reward_custom"))
        // Once reward_custom is cached, a lookup for an uncached code still returns it.
        assertEquals("reward_custom", UnifiedAdManager.getCachedPlacement("not_cached")!!.readCode())
    }

    @Test
    fun cappedPlacementShowsNothingAndTheContinuationRuns() {
        var finished = 0
        UnifiedAdManager.showFullscreenAd(activity, "fs_capped", "long_video") { finished++ }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        advance(4)
        // The first show of the capped placement displays a dialog that runs the continuation by
        // itself within 4 seconds.
        assertEquals(1, finished)
        // This clears the recorded dialog, so the null check below concerns only the second call.
        ShadowDialog.reset()
        UnifiedAdManager.showFullscreenAd(activity, "fs_capped", "long_video") { finished++ }
        waitFor { finished == 2 }
        assertNull(ShadowDialog.getLatestDialog())
        // The second call is capped: the continuation runs, no dialog appears, and only the first
        // show's exposure is recorded.
        waitFor { events("fs_capped") == listOf("exposure") }
    }

    @Test
    fun vipFreePlacementIsSkippedForAVipUser() {
        // A login whose user is a VIP.
        PlaybackConfig.saveLoginData(Gson().fromJson("{\"userInfo\":{\"vip\":true}}", LoginData::class.java))
        var finished = 0
        try {
            UnifiedAdManager.showFullscreenAd(activity, "fullscreen", "short_drama") { finished++ }
            waitFor { finished == 1 }
        } finally {
            // The login is cleared even when waitFor fails, so no later test runs as a VIP.
            PlaybackConfig.clearLoginState()
        }
        assertNull(ShadowDialog.getLatestDialog())
        // For a VIP, nothing is shown and no event is reported for the placement.
        assertEquals(emptyList<String>(), events("fs_image"))
    }

    @Test
    fun providerPlacementWithoutItsSdkLetsTheCallerGoOn() {
        var finished = 0
        UnifiedAdManager.showFullscreenAd(activity, "fs_csj", "long_video") { finished++ }
        waitFor { finished == 1 }
        // fs_csj is served by a provider SDK; the continuation still runs, and no dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
