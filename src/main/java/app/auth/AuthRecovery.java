/*
 * What follows a lost login: the words shown for a server's logout reason, the last reason
 * remembered, and recover(), which tells the user (the server's message) and opens the login
 * screen, on the main thread.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.calsavel.vod.App;
import cn.calsavel.vod.ui.login.LoginActivity;

public final class AuthRecovery {
    private static volatile String lastReason = "";
    private static volatile String lastMessage = "";

    private AuthRecovery() {
    }

    public static String getLogoutReasonMessage(String reason) {
        if (reason == null) reason = "";
        switch (reason) {
            case "kicked":
            case "kickout":
                return "账号已在其他设备登录，请重新登录";
            case "device_limit":
                return "登录设备数已达上限，请重新登录";
            case "device_unbind":
                return "设备已解绑，请重新登录";
            case "password_changed":
                return "密码已修改，请重新登录";
            default:
                return "登录已失效，请重新登录";
        }
    }

    public static void rememberLogoutReason(String reason, String message) {
        lastReason = reason == null ? "" : reason;
        lastMessage = message == null ? "" : message;
    }

    public static void recover() {
        String message = TextUtils.isEmpty(lastMessage) ? getLogoutReasonMessage(lastReason) : lastMessage;
        new Handler(Looper.getMainLooper()).post(() -> {
            ToastUtils.showToast(App.getAppContext(), message);
            LoginActivity.Companion.start();
        });
    }
}
