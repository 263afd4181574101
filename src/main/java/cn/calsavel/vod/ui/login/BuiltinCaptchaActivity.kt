/*
 * The built-in captcha screen: it loads a captcha from ApiService's getBuiltinCaptcha and shows
 * its picture (a tap on the picture loads a new one). Confirm refuses an empty answer; otherwise
 * the screen finishes with RESULT_OK and the extra extra_builtin_ticket, the JSON ticket
 * {captchaProvider: "builtin", captchaId, captchaValue} that CaptchaParamsBuilder writes into the
 * request the captcha guards, where the server checks the answer. BuiltinCaptchaUtils opens it
 * with startForResult(activity, scene, requestCode).
 */
package cn.calsavel.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.ads.ApiService
import app.auth.Retrofit2Utils
import app.auth.ToastUtils
import cn.calsavel.vod.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class BuiltinCaptchaActivity : AppCompatActivity() {
    private var request: Disposable? = null
    private var captchaId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_builtin_captcha)
        findViewById<ImageView>(R.id.iv_captcha).setOnClickListener { load() }
        findViewById<Button>(R.id.btn_captcha_confirm).setOnClickListener { confirm() }
        load()
    }

    private fun load() {
        request?.dispose()
        request = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .getBuiltinCaptcha()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val captcha = result.getData()
                if (!result.isSuccess() || captcha?.captchaId == null) {
                    ToastUtils.showToast(this, result.getMsg() ?: getString(R.string.captcha_load_failed))
                    return@subscribe
                }
                captchaId = captcha.captchaId
                val png = Base64.decode(captcha.image.orEmpty().substringAfter("base64,"), Base64.DEFAULT)
                findViewById<ImageView>(R.id.iv_captcha).setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.size))
            }, {
                ToastUtils.showToast(this, getString(R.string.captcha_load_failed))
            })
    }

    private fun confirm() {
        val answer = findViewById<EditText>(R.id.et_captcha).text.toString().trim()
        val id = captchaId
        if (answer.isEmpty() || id == null) {
            ToastUtils.showToast(this, getString(if (id == null) R.string.captcha_load_failed else R.string.bind_code_empty))
            return
        }
        val ticket = JSONObject().put("captchaProvider", "builtin").put("captchaId", id).put("captchaValue", answer)
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TICKET, ticket.toString()))
        finish()
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TICKET = "extra_builtin_ticket"
        const val EXTRA_SCENE = "extra_scene"

        @JvmStatic
        fun startForResult(activity: Activity, scene: String, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, BuiltinCaptchaActivity::class.java).putExtra(EXTRA_SCENE, scene),
                requestCode
            )
        }
    }
}
