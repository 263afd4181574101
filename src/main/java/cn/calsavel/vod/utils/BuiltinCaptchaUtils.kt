/*
 * Opens BuiltinCaptchaActivity for a result and turns its reply into a ticket string or a failure
 * callback. requestCaptcha stores the scene and both callbacks before launching, so the host
 * Activity must forward its onActivityResult here for either callback to fire. reset drops the
 * stored callbacks.
 */
package cn.calsavel.vod.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.auth.ToastUtils
import cn.calsavel.vod.base.BaseActivity
import cn.calsavel.vod.ui.login.BuiltinCaptchaActivity

/**
 * 内置验证码工具
 * 统一对外返回验证 ticket。
 */
class BuiltinCaptchaUtils(private val context: Context) {

    companion object {
        const val REQUEST_CODE_CAPTCHA = 2001
    }

    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null

    var scene: String = ""

    /**
     * 打开内置验证码页面
     */
    fun requestCaptcha(
        scene: String,
        onSuccess: (ticket: String) -> Unit,
        onFailed: () -> Unit = {}
    ) {
        this.scene = scene
        this.onSuccessCallback = onSuccess
        this.onFailedCallback = onFailed
        // Only a BaseActivity context can launch the page. For any other context a toast is shown
        // and onFailed runs at once, with the callbacks already stored.
        val activity = (context as? BaseActivity) ?: run {
            ToastUtils.showToast(
                context,
                "页面上下文错误"
            )
            onFailed()
            return
        }
        BuiltinCaptchaActivity.startForResult(activity, scene, REQUEST_CODE_CAPTCHA)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignores other request codes, so the host can forward every result here.
        if (requestCode != REQUEST_CODE_CAPTCHA) return
        // Any result other than RESULT_OK, including a user cancel, invokes the failure callback.
        if (resultCode == Activity.RESULT_OK) {
            val ticket = data?.getStringExtra("extra_builtin_ticket") ?: ""
            onSuccessCallback?.invoke(ticket)
        } else {
            onFailedCallback?.invoke()
        }
    }

    fun reset() {
        onSuccessCallback = null
        onFailedCallback = null
    }
}
