/*
 * The screen that binds an email address to the account (BindActivity with ApiService's
 * send-bind-email-code and bind/email); BindPromptDialog opens it with start().
 */
package cn.calsavel.vod.ui.login

import android.content.Context
import app.ads.ApiService
import cn.calsavel.vod.R

class BindEmailActivity : BindActivity(
    "email", R.string.bind_email_hint, R.string.bind_email_empty,
    ApiService::sendBindEmailCode, ApiService::bindEmail
) {
    companion object {
        @JvmStatic
        fun start(context: Context) = open(context, BindEmailActivity::class.java)
    }
}
