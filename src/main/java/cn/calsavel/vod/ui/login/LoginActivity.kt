/*
 * The login screen: account and password, one button. An empty field is refused with a message
 * and nothing is sent; otherwise ApiService's password login runs, and its answer (tokens, user)
 * is saved in PlaybackConfig before the screen closes; a refusal shows the server's message.
 * Companion.start() opens it from anywhere (the top activity, else the application).
 */
package cn.calsavel.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.ads.ApiService
import app.auth.PlaybackConfig
import app.auth.Retrofit2Utils
import app.auth.ToastUtils
import cn.calsavel.vod.App
import cn.calsavel.vod.R
import cn.calsavel.vod.utils.StartupManager
import com.blankj.utilcode.util.ActivityUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginActivity : AppCompatActivity() {
    /**
     * This holds the single login call in flight. It is disposed before a new call and in
     * onDestroy, so no answer reaches a screen that is gone.
     */
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btn_login).setOnClickListener { login() }
    }

    private fun login() {
        val account = findViewById<EditText>(R.id.et_account).text.toString().trim()
        // Only the account is trimmed; the password is sent exactly as typed, and a password of
        // only spaces passes the empty check.
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        if (account.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.login_account_empty))
            return
        }
        if (password.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.login_password_empty))
            return
        }
        // A second tap while a login is still pending cancels the first call, so only the latest
        // answer is handled.
        request?.dispose()
        request = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .loginWithPasswordBody(mapOf("account" to account, "password" to password))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val data = result.getData()
                // A successful answer without data counts as a refusal. It shows the server's
                // message, or login_failed when there is none.
                if (result.isSuccess() && data != null) {
                    PlaybackConfig.saveLoginData(data)
                    // This runs only after the login data are saved, and before the screen closes.
                    StartupManager.getInstance(this).schedulePushInitialDrm()
                    ToastUtils.showToast(this, getString(R.string.login_success))
                    finish()
                } else {
                    ToastUtils.showToast(this, result.getMsg() ?: getString(R.string.login_failed))
                }
            }, {
                // A failed request, as opposed to a refusal, always shows the generic message.
                ToastUtils.showToast(this, getString(R.string.login_failed))
            })
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun start() {
            // The top activity is used when there is one; otherwise the application context is
            // used.
            val context = ActivityUtils.getTopActivity() ?: App.getInstance()
            val intent = Intent(context, LoginActivity::class.java)
            // Android requires the new-task flag to start an activity from a context that is not
            // an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
