/*
 * OkHttp step that identifies the device: it sends the device_token the login cookie gave
 * (PlaybackConfig.getDeviceToken) as the x-device-token header, when there is one.
 */
package cn.calsavel.vod.base.interceptor;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import app.auth.PlaybackConfig;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceAuthInterceptor implements Interceptor {
    private final Context context;

    public DeviceAuthInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String deviceToken = PlaybackConfig.getDeviceToken();
        if (TextUtils.isEmpty(deviceToken)) return chain.proceed(request);
        return chain.proceed(request.newBuilder().header("x-device-token", deviceToken).build());
    }
}
