/*
 * Builds the app's HTTP stack and the Retrofit instances that service interfaces are created from.
 * The enum constructor fills one client builder and hands it to HttpClientFactory twice: once for
 * a Gson-converting Retrofit and once for a plain-string one. Each client runs the same request
 * steps in the same order: a logging step, DeviceAuthInterceptor, an android-id step for invite
 * paths, and an auth-header step. The shared client also has a cookie jar that sends stored
 * cookies only while logged in, and saves cookies only from the login and register responses. The
 * *At factories and buildApiClient build a fresh client on every call.
 */
package app.auth;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavel.vod.App;
import cn.calsavel.vod.base.interceptor.DeviceAuthInterceptor;
import cn.calsavel.vod.bean.ChangeAvatorBean;
import cn.calsavel.vod.bean.GetScoreBean;
import cn.calsavel.vod.utils.EmptyArrayTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.endpoints.ApiConfig;
import app.network.HttpClientFactory;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * A single-constant enum, so the constructor runs once, when the enum class is first used. At that
 * point it reads App context, the base URL and the app token provider, so App must already be set
 * up.
 */
public enum Retrofit2Utils {

    INSTANCE;

    /**
     * Seconds. It is passed to both connectTimeout and readTimeout in every builder below, while
     * the write constant goes only to writeTimeout.
     */
    public static final int CONNECT_TIMEOUT_SECONDS = 15;

    public static final int WRITE_TIMEOUT_SECONDS = 15;

    public Retrofit jsonRetrofit;

    public Retrofit scalarsRetrofit;

    Retrofit2Utils() {
        // 超时与代理设置
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Proxy.NO_PROXY is the JDK's direct-connection value. It is handed to the builder in
        // place of any proxy chosen from the system.
        builder.proxy(Proxy.NO_PROXY);

        // 请求日志
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NotNull String message) {
                // Every message passed to this callback goes to Logcat at info level under the
                // Retrofit2Utils tag.
                Log.i("Retrofit2Utils", message);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);

        // 添加设备认证拦截器
        builder.addInterceptor(new DeviceAuthInterceptor(App.getAppContext()));

        // 添加通用拦截器（处理android_id和认证头）
        builder.addInterceptor(Retrofit2Utils::addAndroidIdForConstructorClient);
        // Both steps are static method references that share the chain signature, so the same
        // methods can also be registered on other builders.
        builder.addInterceptor(Retrofit2Utils::interceptAuthForConstructorClient);

        // 添加Cookie管理器
        builder.cookieJar(new CookieJar() {
            @NotNull
            @Override
            public List<Cookie> loadForRequest(@NotNull HttpUrl url) {
                // A new list is returned for every request. It holds the stored cookies whose
                // domain and path match the request, and it is empty when logged out. The path is
                // read only for the log line.
                List<Cookie> cookies = new ArrayList<>();
                String path = url.url().getPath();

                // 已登录时附带Cookie，未登录时不附带
                if (PlaybackConfig.isLoggedIn()) {
                    for (Cookie cookie : PlaybackConfig.getCookies()) {
                        if (cookie.matches(url)) cookies.add(cookie);
                    }
                    Log.d("CookieJar", "已添加Cookie到请求: " + path);
                } else {
                    Log.d("CookieJar", "用户未登录，不添加Cookie: " + path);
                }
                return cookies;
            }

            @Override
            public void saveFromResponse(@NotNull HttpUrl url, @NotNull List<Cookie> cookies) {
                // Matching is a substring test on the full URL string, so query strings or other
                // hosts with the same path also match. Cookies from any other response are dropped
                // and never stored.
                String requestUrl = url.url().toString();

                // 处理登录和注册接口的Cookie保存
                if (requestUrl.contains("/user-center/auth/password-login") ||
                    requestUrl.contains("/user-center/auth/register-by-password")) {
                    Log.d("CookieJar", "保存登录/注册Cookie，URL: " + requestUrl);
                    // The whole cookie list is stored before the loop runs. The device_token is
                    // then taken from the first cookie with that name, and later duplicates are
                    // ignored.
                    PlaybackConfig.saveCookies(cookies);

                    // 从Set-Cookie中提取device_token并保存
                    for (Cookie cookie : cookies) {
                        if ("device_token".equals(cookie.name())) {
                            String deviceToken = cookie.value();
                            PlaybackConfig.saveDeviceToken(deviceToken);
                            // 不打印token内容
                            Log.d("CookieJar", "保存device_token");
                            break;
                        }
                    }
                }
            }
        });

        builder.retryOnConnectionFailure(true);

        // 注册TypeAdapter
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(GetScoreBean.class, new EmptyArrayTypeAdapter<>(GetScoreBean.class))
                .registerTypeAdapter(ChangeAvatorBean.class, new EmptyArrayTypeAdapter<>(ChangeAvatorBean.class))
                .create();

        // The base URL is read once, here, so a later change in ApiConfig does not reach this
        // instance or scalarsRetrofit. Each Retrofit gets its own client built from the same
        // builder configuration.
        jsonRetrofit = new Retrofit.Builder()
                .client(HttpClientFactory.build(builder))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(ApiConfig.getBaseUrl())
                .build();

        scalarsRetrofit = new Retrofit.Builder()
                .client(HttpClientFactory.build(builder))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(ApiConfig.getBaseUrl())
                .build();
    }

    /**
     * Returns a rebuilt request, not the original one. The app token goes on every request that
     * has a non-empty token. The session-refresh and bearer steps run only when isAuthPath accepts
     * the path. The refresh runs synchronously on the thread that runs this step.
     */
    public static Request addAuthHeaders(Request originalRequest, String path) {
        Request.Builder builder = originalRequest.newBuilder();

        // 始终添加App Token
        String appToken = ApiConfig.getAppToken();
        if (!TextUtils.isEmpty(appToken)) {
            builder.header("X-IQTV-App-Token", appToken);
        }

        // 仅在需要认证的接口上添加 Token
        if (!isAuthPath(path)) {
            return builder.build();
        }
        // 仅对认证接口且需要刷新时执行预刷新
        if (PlaybackConfig.shouldRefreshToken()) {
            App app = App.getInstance();
            if (app != null) {
                int refreshResult = UserSessionManager.ensureValidSession(app);
                if (refreshResult != UserSessionManager.RESULT_OK) {
                    Log.w("Retrofit2Utils", "pre-request token refresh result=" + refreshResult + ", path=" + path);
                    if (refreshResult == UserSessionManager.RESULT_RELOGIN) {
                        AuthRecovery.recover();
                    }
                }
            }
        }
        // Read after the possible refresh, so a token renewed just above is the one sent. If there
        // is still no token, the request keeps only the app-token header.
        String accessToken = PlaybackConfig.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            return builder.build();
        }

        return builder
                .header("x-uc-token", accessToken)
                .header("Authorization", "Bearer " + accessToken)
                .build();
    }

    /**
     * Strips an optional "/api" prefix and then "open/v1", so the leading slash is kept. For
     * example, "/api/open/v1/user-center/invite/code" becomes "/open/v1/user-center/invite/code"
     * and then "/user-center/invite/code", which matches.
     */
    public static boolean isInvitePath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        if (path.startsWith("/api/")) path = path.substring(4);
        if (path.startsWith("/open/v1/")) path = path.substring(8);
        else if (path.startsWith("open/v1/")) path = path.substring(7);
        return path.startsWith("/user-center/user/invite/")
                || path.startsWith("/user-center/invite/");
    }

    /**
     * Only invite paths are changed. There the android id is added both as the x-android-id header
     * and as the android_id query parameter. If the id is empty, the request is rebuilt unchanged.
     * The ScalarsClient, ApiClient and ConstructorClient variants below have the same body.
     */
    public static Response addAndroidIdForJsonClient(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request originalRequest = chain.request();
        HttpUrl httpUrl = originalRequest.url();
        if (isInvitePath(httpUrl.encodedPath())) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            if (!TextUtils.isEmpty(androidId)) {
                requestBuilder.header("x-android-id", androidId);
                httpUrl = httpUrl.newBuilder().addQueryParameter("android_id", androidId).build();
                requestBuilder.url(httpUrl);
            }
            return chain.proceed(requestBuilder.build());
        }
        return chain.proceed(originalRequest);
    }

    public static Response interceptAuthForJsonClient(Interceptor.Chain chain) throws IOException {
        // The value from url().encodedPath() is the string that isAuthPath tests for prefixes.
        Request request = addAuthHeaders(chain.request(), chain.request().url().encodedPath());
        return chain.proceed(request);
    }

    public static Response addAndroidIdForScalarsClient(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request originalRequest = chain.request();
        HttpUrl httpUrl = originalRequest.url();
        if (isInvitePath(httpUrl.encodedPath())) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            if (!TextUtils.isEmpty(androidId)) {
                requestBuilder.header("x-android-id", androidId);
                httpUrl = httpUrl.newBuilder().addQueryParameter("android_id", androidId).build();
                requestBuilder.url(httpUrl);
            }
            return chain.proceed(requestBuilder.build());
        }
        return chain.proceed(originalRequest);
    }

    public static Response interceptAuthForScalarsClient(Interceptor.Chain chain) throws IOException {
        Request request = addAuthHeaders(chain.request(), chain.request().url().encodedPath());
        return chain.proceed(request);
    }

    public static Response addAndroidIdForApiClient(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request originalRequest = chain.request();
        HttpUrl httpUrl = originalRequest.url();
        if (isInvitePath(httpUrl.encodedPath())) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            if (!TextUtils.isEmpty(androidId)) {
                requestBuilder.header("x-android-id", androidId);
                httpUrl = httpUrl.newBuilder().addQueryParameter("android_id", androidId).build();
                requestBuilder.url(httpUrl);
            }
            return chain.proceed(requestBuilder.build());
        }
        return chain.proceed(originalRequest);
    }

    public static Response interceptAuthForApiClient(Interceptor.Chain chain) throws IOException {
        Request request = addAuthHeaders(chain.request(), chain.request().url().encodedPath());
        return chain.proceed(request);
    }

    public static Response addAndroidIdForConstructorClient(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request originalRequest = chain.request();
        HttpUrl httpUrl = originalRequest.url();
        if (isInvitePath(httpUrl.encodedPath())) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            if (!TextUtils.isEmpty(androidId)) {
                requestBuilder.header("x-android-id", androidId);
                httpUrl = httpUrl.newBuilder().addQueryParameter("android_id", androidId).build();
                requestBuilder.url(httpUrl);
            }
            return chain.proceed(requestBuilder.build());
        }
        return chain.proceed(originalRequest);
    }

    public static Response interceptAuthForConstructorClient(Interceptor.Chain chain) throws IOException {
        Request request = addAuthHeaders(chain.request(), chain.request().url().encodedPath());
        return chain.proceed(request);
    }

    /**
     * Never returns null. It gives "" when App has no instance, when the settings lookup returns
     * null, or when anything thrown during the lookup is caught.
     */
    public static String getAndroidId() {
        try {
            if (App.getInstance() != null) {
                String androidId = Settings.Secure.getString(
                        App.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
                return androidId != null ? androidId : "";
            }
        } catch (Throwable th) {
            Log.w("Retrofit2Utils", "obtainAndroidIdSafe error: " + th.getMessage());
        }
        return "";
    }

    /**
     * Uses the same prefix stripping as isInvitePath. "/content/search" must match exactly or be
     * followed by "/", so "/content/searchx" gets no bearer. Under auth only logout matches, so
     * the login and register requests carry no access token.
     */
    public static boolean isAuthPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("/api/")) {
            path = path.substring(4);
        }
        if (path.startsWith("/open/v1/")) {
            path = path.substring(8);
        } else if (path.startsWith("open/v1/")) {
            path = path.substring(7);
        }

        return path.startsWith("/user-center/user/") ||
                path.startsWith("/user-center/member/") ||
                path.startsWith("/user-center/session/") ||
                path.startsWith("/user-center/device/") ||
                path.startsWith("/user-center/push/") ||
                path.startsWith("/user-center/qr-login/scan") ||
                path.startsWith("/user-center/qr-login/confirm") ||
                path.startsWith("/user-center/qr-login/cancel") ||
                path.startsWith("/user-center/bind/") ||
                path.startsWith("/user-center/token/") ||
                path.startsWith("/user-center/auth/logout") ||
                path.startsWith("/content/movie/") ||
                path.startsWith("/content/topic/") ||
                path.startsWith("/content/comment/") ||
                path.startsWith("/content/access/") ||
                path.startsWith("/content/ai/") ||
                path.equals("/content/search") ||
                path.startsWith("/content/search/") ||
                path.startsWith("/content/danmaku/") ||
                path.startsWith("/watch-party/") ||
                path.startsWith("/short-drama/");
    }

    /**
     * Reuses the shared jsonRetrofit, so services created here share its cookie jar and custom
     * adapters.
     */
    public <T> T createJsonService(Class<T> clazz) {
        return this.jsonRetrofit.create(clazz);
    }

    public <T> T createJsonServiceAt(Class<T> clazz, String baseUrl) {
        // Builds a new client on every call. It has no cookie jar, and its logging step uses the
        // no-argument constructor instead of the Logcat callback. Callers that need many services
        // should keep the result instead of calling this repeatedly.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.proxy(Proxy.NO_PROXY);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);
        builder.addInterceptor(new DeviceAuthInterceptor(App.getAppContext()));
        builder.addInterceptor(Retrofit2Utils::addAndroidIdForJsonClient);
        builder.addInterceptor(Retrofit2Utils::interceptAuthForJsonClient);
        builder.retryOnConnectionFailure(true);

        Retrofit retrofit = new Retrofit.Builder()
                .client(HttpClientFactory.build(builder))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .build();

        return retrofit.create(clazz);
    }

    public <T> T createScalarsService(Class<T> clazz) {
        return this.scalarsRetrofit.create(clazz);
    }

    public <T> T createScalarsServiceAt(Class<T> clazz, String baseUrl) {
        // Same construction as createJsonServiceAt, but with the scalars converter and the
        // ScalarsClient interceptor variants.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.proxy(Proxy.NO_PROXY);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);
        builder.addInterceptor(new DeviceAuthInterceptor(App.getAppContext()));
        builder.addInterceptor(Retrofit2Utils::addAndroidIdForScalarsClient);
        builder.addInterceptor(Retrofit2Utils::interceptAuthForScalarsClient);
        builder.retryOnConnectionFailure(true);

        Retrofit retrofit = new Retrofit.Builder()
                .client(HttpClientFactory.build(builder))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(baseUrl)
                .build();

        return retrofit.create(clazz);
    }

    /**
     * 获取 OkHttpClient（包含通用拦截器与Cookie管理器）
     */
    public OkHttpClient buildApiClient() {
        // Returns a new client on every call with the same timeouts and interceptor order as the
        // constructor. Its cookie jar loads cookies the same way. On save it stores login and
        // register cookies, but it does not pick out the device_token.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.proxy(Proxy.NO_PROXY);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NotNull String message) {
                Log.i("Retrofit2Utils", message);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);

        builder.addInterceptor(new DeviceAuthInterceptor(App.getAppContext()));

        builder.addInterceptor(Retrofit2Utils::addAndroidIdForApiClient);
        builder.addInterceptor(Retrofit2Utils::interceptAuthForApiClient);

        // 添加Cookie管理器
        builder.cookieJar(new CookieJar() {
            @NotNull
            @Override
            public List<Cookie> loadForRequest(@NotNull HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>();
                String path = url.url().getPath();

                // 已登录时附带Cookie，未登录时不附带
                if (PlaybackConfig.isLoggedIn()) {
                    for (Cookie cookie : PlaybackConfig.getCookies()) {
                        if (cookie.matches(url)) cookies.add(cookie);
                    }
                    Log.d("CookieJar", "OkHttpClient已添加Cookie到请求: " + path);
                } else {
                    Log.d("CookieJar", "OkHttpClient用户未登录，不添加Cookie: " + path);
                }
                return cookies;
            }

            @Override
            public void saveFromResponse(@NotNull HttpUrl url, @NotNull List<Cookie> cookies) {
                String requestUrl = url.url().toString();

                // 处理登录和注册接口的Cookie保存
                if (requestUrl.contains("/user-center/auth/password-login") ||
                    requestUrl.contains("/user-center/auth/register-by-password")) {
                    Log.d("CookieJar", "OkHttpClient保存登录/注册Cookie，URL: " + requestUrl);
                    PlaybackConfig.saveCookies(cookies);
                }
            }
        });

        builder.retryOnConnectionFailure(true);

        return HttpClientFactory.build(builder);
    }
}
