/*
 * Decides whether a BindInfo error means the user must bind a phone or email first, and leads them
 * to the matching bind screen. promptForBinding picks the message and target from the code and
 * text. showBindDialog then tries a themed dialog, then a default one, and opens the bind Activity
 * directly if neither can be built or shown.
 */
package app.auth

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AlertDialog
import app.api.BindInfo
import cn.calsavel.vod.R
import cn.calsavel.vod.ui.login.BindEmailActivity
import cn.calsavel.vod.ui.login.BindPhoneActivity
import com.blankj.utilcode.util.ConvertUtils

/**
 * 绑定提示弹框：专门给"必须先绑定手机/邮箱"的错误码使用。
 *
 * 样式：圆角 5dp、#282828 背景；按钮为「去绑定」与「取消」。
 * 错误码 1100（绑定手机）或 1101（绑定邮箱）表示用户必须先完成绑定才能继续。
 */
object BindPromptDialog {

    /**
     * 需要绑定手机号 / 邮箱的错误码。
     */
    const val CODE_PHONE_REQUIRED = "1100"
    const val CODE_EMAIL_REQUIRED = "1101"

    /**
     * 判断 [BindInfo] 是否要求先绑定：错误码为 1100/1101，
     * 或错误文案中包含"绑定手机"/"绑定邮箱"。
     */
    fun isBindingRequired(info: BindInfo): Boolean {
        val code = info.code
        // Codes are compared as strings; the text match also catches other codes whose message
        // names phone or email binding.
        if (code == CODE_PHONE_REQUIRED || code == CODE_EMAIL_REQUIRED) return true
        val msg = info.errorMsg.orEmpty()
        return msg.contains("绑定手机") || msg.contains("绑定邮箱")
    }

    /**
     * 弹出绑定提示弹框；弹框无法创建或展示时直接跳到绑定页。
     *
     * @param context 任意 Context（内部用主题样式优先，失败降级）
     * @param message 提示文案
     * @param isEmail 为 true 时按钮跳转到绑定邮箱页，否则跳转到绑定手机页
     */
    fun showBindDialog(context: Context, message: String, isEmail: Boolean) {
        // The nested try falls back to the default theme; builder is null only when both
        // constructors throw.
        val builder = try {
            AlertDialog.Builder(context, R.style.CustomDialogTheme)
        } catch (e: Exception) {
            // 主题样式不可用时改用默认样式
            try {
                AlertDialog.Builder(context)
            } catch (e2: Exception) {
                null
            }
        }

        if (builder != null) {
            try {
                val dialog = builder
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("去绑定") { dialog, _ ->
                            dialog.dismiss()
                            if (isEmail) {
                                BindEmailActivity.start(context)
                            } else {
                                BindPhoneActivity.start(context)
                            }
                        }
                        .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                        .setCancelable(true)
                        .create()

                // The background is set in the show listener, once the window exists; a failure
                // there keeps the dialog with its default background.
                dialog.setOnShowListener {
                    try {
                        val background = GradientDrawable().apply {
                            setColor(Color.parseColor("#282828"))
                            cornerRadius = ConvertUtils.dp2px(5f).toFloat()
                        }
                        dialog.window?.setBackgroundDrawable(background)
                    } catch (e: Exception) {
                    }
                }
                dialog.show()
                // Returning here skips the fallback below, so the bind page is not opened a second
                // time.
                return
            } catch (e: Exception) {
                // 弹框不可用时走下方兜底
            }
        }

        // 弹框建不出来：静默跳到绑定页兜底
        if (isEmail) BindEmailActivity.start(context) else BindPhoneActivity.start(context)
    }

    /**
     * 弹出绑定引导：优先使用服务端文案，为空时按错误码给出默认绑定引导文案。
     */
    fun promptForBinding(context: Context, info: BindInfo) {
        // Example: code "1101" with a blank errorMsg gives the email default text, and isEmail
        // becomes true.
        val msg = info.errorMsg?.trim().orEmpty().ifEmpty {
            if (info.code == CODE_EMAIL_REQUIRED) {
                "使用该功能前请先绑定邮箱"
            } else {
                "使用该功能前请先绑定手机号"
            }
        }
        // Email is chosen by code or by text, so code "1100" with a message that mentions email
        // binding still opens the email page.
        val isEmail = info.code == CODE_EMAIL_REQUIRED || msg.contains("绑定邮箱")
        showBindDialog(context, msg, isEmail)
    }
}
