/* The bind screen as a logged-in user meets it: empty fields refused, the code sent by the stand-in, the phone bound. */
package cn.calsavel.vod.ui.login

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import app.ads.ApiService
import app.auth.PlaybackConfig
import app.auth.Retrofit2Utils
import cn.calsavel.vod.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.BindRoutes
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class BindPhoneActivityTest {
    @Test
    fun bindsPhoneWithTheSentCode() {
        // The server is reset before use because the request lists checked below must start from
        // this test's calls.
        val s = StubServer.start()
        s.reset()
        // Logs in through the app's Retrofit JSON service, blocking for the first answer, then
        // saves the returned data so the bind screen opens with a session.
        val login = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .loginWithPasswordBody(mapOf("account" to "demo", "password" to "demo123")).blockingFirst()
        PlaybackConfig.saveLoginData(login.getData())
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        val activity = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        val send = activity.findViewById<Button>(R.id.btn_bind_send_code)
        send.performClick()
        // The toast is checked without idling, so the empty-phone refusal has to happen inside the
        // click handler.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // No POST under the bind path may be recorded, so the refusal happens before any network
        // call.
        assertTrue(s.requests("POST", "user-center/bind/").isEmpty())

        activity.findViewById<EditText>(R.id.et_bind_target).setText("13800000000")
        send.performClick()
        // Sending the code is asynchronous, so the test polls for the success toast rather than
        // asserting at once.
        await { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        activity.findViewById<Button>(R.id.btn_bind).performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        // The code typed is the one the server's bind routes issued for this number, so the test
        // does not depend on a fixed value.
        activity.findViewById<EditText>(R.id.et_bind_code).setText(s.area(BindRoutes::class.java).codeFor("13800000000"))
        activity.findViewById<Button>(R.id.btn_bind).performClick()
        // Success is observed as the activity finishing, and the toast is read after it.
        await { activity.isFinishing }
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast())
        assertTrue(s.requests("POST", "user-center/bind/mobile")[0].body.contains("13800000000"))
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds in all. Each round it idles the
     * main looper so results posted from background threads run before done() is checked. If
     * done() never returns true, it throws an AssertionError.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
