/*
 * The screen that binds a phone number to the account (BindActivity with ApiService's
 * send-bind-mobile-code and bind/mobile); BindPromptDialog opens it with start().
 */
package cn.calsavel.vod.ui.login

import android.content.Context
import app.ads.ApiService
import cn.calsavel.vod.R

class BindPhoneActivity : BindActivity(
    "mobile", R.string.bind_phone_hint, R.string.bind_phone_empty,
    ApiService::sendBindMobileCode, ApiService::bindMobile
) {
    companion object {
        @JvmStatic
        fun start(context: Context) = open(context, BindPhoneActivity::class.java)
    }
}
