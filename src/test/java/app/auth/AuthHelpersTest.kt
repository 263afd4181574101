/* The small auth-side helpers as their callers would use them: colours, time labels, keyword match, captcha fields, the bind prompt. */
package app.auth

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.BindInfo
import cn.calsavel.vod.ui.login.BindEmailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs under Robolectric because bindPromptOpensTheEmailScreen needs a real Activity, an
 * AlertDialog and the main looper; the plain helper tests share the runner.
 */
@RunWith(RobolectricTestRunner::class)
class AuthHelpersTest {
    @Test
    fun cssColorsReadWithAlphaLast() {
        // Eight hex digits are read as RRGGBBAA and packed as ARGB, so the trailing 80 becomes the
        // top byte: "#FF000080" gives 0x80FF0000.
        assertEquals(0x80FF0000.toInt(), CssColorParser.parseCssColor("#FF000080", 0))
        // An rgba alpha of 0.5 scales to the same 0x80 alpha byte, so both notations give one int.
        assertEquals(0x80FF0000.toInt(), CssColorParser.parseCssColor("rgba(255, 0, 0, 0.5)", 0))
        // Input that cannot be parsed returns the second argument untouched, here 7.
        assertEquals(7, CssColorParser.parseCssColor("#GG000080", 7))
    }

    @Test
    fun relativeTimeAddsSourceOnlyWhenFlagged() {
        // The timestamp is in seconds, not millis; 7200 s back yields the two-hour label.
        val twoHoursAgo = System.currentTimeMillis() / 1000 - 7200
        assertEquals("2小时前", RelativeTime.formatWithSource(twoHoursAgo, "腾讯"))
        // FeatureFlags.enabled is shared global state; the finally block resets it so later tests
        // get the source-less format again.
        FeatureFlags.enabled = true
        try {
            // The source is trimmed before joining, and a blank source falls back to a fixed
            // placeholder.
            assertEquals("2小时前 · 腾讯", RelativeTime.formatWithSource(twoHoursAgo, " 腾讯 "))
            assertEquals("2小时前 · 未知", RelativeTime.formatWithSource(twoHoursAgo, "  "))
        } finally {
            FeatureFlags.enabled = false
        }
    }

    @Test
    fun keywordMatchesAcrossSeparators() {
        // The keyword becomes "helloworld", with the space removed and the letters lowercased.
        val keyword = TextMatcher.stripSeparators("Hello World").lowercase()
        // Matching skips the hyphen, but the range still covers it: "Hello" starts at index 1 and
        // "World" ends at 11, so the exclusive end is 12.
        assertArrayEquals(intArrayOf(1, 12), TextMatcher.findMatchRange("看Hello-World吧", keyword))
    }

    @Test
    fun captchaTicketFieldsGoIntoBody() {
        val body = mutableMapOf<String, Any>("account" to "a")
        CaptchaParamsBuilder.putCaptchaParams(body, """{"captchaProvider":"builtin","captchaId":"c1","captchaValue":"42"}""")
        assertEquals(mapOf("account" to "a", "captchaProvider" to "builtin", "captchaId" to "c1", "captchaValue" to "42"), body)
        // The same map is reused; for the tencent-official provider, captchaId is written under
        // the captchaTicket key.
        CaptchaParamsBuilder.putCaptchaParams(body, """{"captchaProvider":"tencent-official","captchaId":"t9"}""")
        assertEquals("t9", body["captchaTicket"])
    }

    @Test
    fun bindPromptOpensTheEmailScreen() {
        // Both infos share code "500", so the decision here comes from the message text alone.
        assertTrue(BindPromptDialog.isBindingRequired(BindInfo("500", "请先绑定手机号")))
        assertFalse(BindPromptDialog.isBindingRequired(BindInfo("500", "网络错误")))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Code "1101" with a null message still produces the email-binding prompt.
        BindPromptDialog.promptForBinding(activity, BindInfo("1101", null))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("使用该功能前请先绑定邮箱", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's start of BindEmailActivity only shows up after the main looper has
        // run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BindEmailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
