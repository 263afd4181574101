/*
 * What the two bind screens share: the phone or email field, a code field, "send code" and
 * "bind" buttons. An empty field is refused with a message and nothing is sent; otherwise the
 * subclass's ApiService bind endpoints are called ({key: target} to send the code, {key: target,
 * code} to bind) and the server's answer is shown; a successful bind closes the screen.
 * BindPhoneActivity and BindEmailActivity only name their key, texts and endpoints.
 */
package cn.calsavel.vod.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.ads.ApiService
import app.auth.Retrofit2Utils
import app.auth.ToastUtils
import cn.calsavel.vod.R
import cn.calsavel.vod.bean.BaseResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class BindActivity(
    private val key: String,
    private val hintRes: Int,
    private val emptyRes: Int,
    private val sendCode: ApiService.(Map<String, Any>) -> Observable<BaseResult<Any>>,
    private val bind: ApiService.(Map<String, Any>) -> Observable<BaseResult<Any>>
) : AppCompatActivity() {
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        findViewById<EditText>(R.id.et_bind_target).setHint(hintRes)
        findViewById<Button>(R.id.btn_bind_send_code).setOnClickListener {
            val target = target() ?: return@setOnClickListener
            call(api().sendCode(mapOf(key to target)), R.string.bind_code_sent) {}
        }
        findViewById<Button>(R.id.btn_bind).setOnClickListener {
            val target = target() ?: return@setOnClickListener
            val code = findViewById<EditText>(R.id.et_bind_code).text.toString().trim()
            if (code.isEmpty()) {
                ToastUtils.showToast(this, getString(R.string.bind_code_empty))
                return@setOnClickListener
            }
            call(api().bind(mapOf(key to target, "code" to code)), R.string.bind_success) { finish() }
        }
    }

    private fun api() = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)

    /** The trimmed phone or email, or null (with a message) when it is empty. */
    private fun target(): String? {
        val target = findViewById<EditText>(R.id.et_bind_target).text.toString().trim()
        if (target.isEmpty()) ToastUtils.showToast(this, getString(emptyRes))
        return target.ifEmpty { null }
    }

    private fun call(call: Observable<BaseResult<Any>>, doneRes: Int, then: () -> Unit) {
        request?.dispose()
        request = call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.isSuccess()) {
                    ToastUtils.showToast(this, getString(doneRes))
                    then()
                } else {
                    ToastUtils.showToast(this, result.getMsg() ?: getString(R.string.bind_failed))
                }
            }, {
                ToastUtils.showToast(this, getString(R.string.bind_failed))
            })
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    companion object {
        /** Opens a bind screen from any context (a new task when it is not an Activity). */
        fun open(context: Context, screen: Class<out BindActivity>) {
            val intent = Intent(context, screen)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
