/* The built-in captcha from a BaseActivity host: the stand-in's picture, the user's answer as a ticket, the ticket checked on the request it guards. */
package cn.calsavel.vod.utils

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.ads.ApiService
import app.auth.CaptchaParamsBuilder
import app.auth.PlaybackConfig
import app.auth.Retrofit2Utils
import cn.calsavel.vod.R
import cn.calsavel.vod.base.BaseActivity
import cn.calsavel.vod.ui.login.BuiltinCaptchaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.CaptchaRoutes
import stubserver.StubServer

/**
 * RobolectricTestRunner supplies real activities, views, toasts and a main looper, so the whole
 * captcha round trip runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BuiltinCaptchaUtilsTest {
    /**
     * Host is the smallest BaseActivity that BuiltinCaptchaUtils can start the captcha screen from
     * for a result; it inflates the captcha layout and sets up nothing.
     */
    class Host : BaseActivity() {
        override fun getLayoutResID() = R.layout.activity_builtin_captcha
        override fun initView() {}
    }

    @Test
    fun answeredCaptchaPassesAndWrongOneIsRefused() {
        val s = StubServer.start()
        s.reset()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val tickets = mutableListOf<String>()
        val utils = BuiltinCaptchaUtils(host)
        utils.requestCaptcha("bind_mobile", { tickets.add(it) })
        val started = shadowOf(host).nextStartedActivityForResult
        // The captcha screen is built from the exact intent the host started, so it gets the same
        // extras and request.
        val captcha = Robolectric.buildActivity(BuiltinCaptchaActivity::class.java, started.intent).setup().get()
        // The loop idles the main looper and sleeps 20 ms, up to 200 rounds (about 4 s), until the
        // picture has a drawable, because the clicks below need a loaded captcha.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (captcha.findViewById<ImageView>(R.id.iv_captcha).drawable != null) break
            Thread.sleep(20)
        }
        val confirm = captcha.findViewById<Button>(R.id.btn_captcha_confirm)
        // With the field still empty, the click only shows a toast and leaves the screen open.
        confirm.performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        assertFalse(captcha.isFinishing)
        captcha.findViewById<EditText>(R.id.et_captcha).setText(s.area(CaptchaRoutes::class.java).answerFor("c1"))
        confirm.performClick()
        // The result is handed to utils by hand with the captcha's own code and intent; this call
        // is what fires the ticket callback.
        utils.onActivityResult(started.requestCode, shadowOf(captcha).resultCode, shadowOf(captcha).resultIntent)

        val api = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
        PlaybackConfig.saveLoginData(api.loginWithPasswordBody(mapOf("account" to "demo", "password" to "demo123")).blockingFirst().getData())
        val body = mutableMapOf<String, Any>("mobile" to "13800000000")
        CaptchaParamsBuilder.putCaptchaParams(body, tickets.single())
        // The same body with the same ticket is sent twice: the first is accepted and the second
        // is refused, so one ticket is good for one request.
        assertTrue(api.sendBindMobileCode(body).blockingFirst().isSuccess())
        assertEquals("图形验证码错误", api.sendBindMobileCode(body).blockingFirst().getMsg())
    }
}
