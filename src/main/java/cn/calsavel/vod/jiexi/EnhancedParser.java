/*
 * Turns an episode's source URL into a playable address and headers. It uses a cached result when
 * it can; otherwise it posts a resolve request to the backend on a worker thread, with bounded
 * retries. parsePlayUrl checks its input and looks in PlayCache, then chooses one of four sets of
 * request flags from the source's parse config and the shape of the URL, and hands off to
 * resolveByBackend, which loops over executeBackendResolveOnce. Every listener callback is posted
 * to the main looper, so state changes arrive in the order they were posted and before the final
 * success or error. In-flight OkHttp calls live in the shared activeCalls list, locked on the list
 * itself, so cancelAllParseTasks can cancel them from any thread. Backend qualities travel to the
 * listener and into the cache as JSON under the X-IQTV-Qualities header.
 */
package cn.calsavel.vod.jiexi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavel.av.play.PlayableUrlUtils;
import cn.calsavel.vod.bean.PlayFromBean;
import cn.calsavel.vod.bean.UrlBean;
import cn.calsavel.vod.bean.VodBean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import app.auth.PlayCache;
import app.auth.PlaybackConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.network.HttpClientFactory;

import app.endpoints.ApiConfig;

/**
 * 增强的解析管理器
 */
public class EnhancedParser {
    
    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "EnhancedParser";
    private static final int CONNECT_TIMEOUT = 20; // 连接超时时间（秒）
    private static final int READ_TIMEOUT = 20; // 读取超时时间（秒）
    private static final int WRITE_TIMEOUT = 20; // 写入超时时间（秒）
    /**
     * Path relative to the API base; ApiConfig.buildUrl turns it into the full URL for every
     * backend resolve POST.
     */
    private static final String PLAY_RESOLVE_ENDPOINT = "content/play/resolve";
    /**
     * Headers-map key that carries the backend's quality list as a JSON array. parsePlayUrl also
     * checks for this key to decide whether a cached entry is complete enough to use in auto mode.
     */
    public static final String HEADER_IQTV_QUALITIES = "X-IQTV-Qualities";
    /**
     * Number of retries after the first attempt, so resolveByBackend makes at most five backend
     * calls.
     */
    private static final int BACKEND_RESOLVE_MAX_RETRIES = 4;
    /**
     * Multiplied by the attempt number before each retry, so the full retry sequence sleeps
     * 1+2+3+4 = 10 seconds in total, on top of the request time.
     */
    private static final long BACKEND_RESOLVE_RETRY_BASE_MS = 1000L; // 1s, 2s, 3s, 4s
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // 解析状态
    public static final int PARSE_STATE_IDLE = 0; // 空闲状态
    /**
     * These values reach ParseListener.onStateChanged. ERROR is always followed in the same
     * main-thread task by onError, and COMPLETED is always posted just before onSuccess.
     */
    public static final int PARSE_STATE_CHECKING = 1; // 检查中
    public static final int PARSE_STATE_PARSING = 2; // 解析中
    public static final int PARSE_STATE_COMPLETED = 3; // 解析完成
    public static final int PARSE_STATE_ERROR = 4; // 解析错误
    
    // HTTP客户端
    private static OkHttpClient client;
    /**
     * Bound to the main looper, so every listener callback in this class runs on the UI thread no
     * matter which worker or OkHttp thread produced it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    static {
        // 初始化HTTP客户端
        client = HttpClientFactory.build(new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS));
    }
    
    /**
     * 解析结果监听器
     */
    public interface ParseListener {
        /**
         * 解析状态变化
         * @param state 状态码
         * @param message 状态描述
         */
        void onStateChanged(int state, String message);
        
        /**
         * 解析成功
         * @param url 视频播放地址
         * @param headers 播放时需要的HTTP头
         */
        void onSuccess(String url, Map<String, String> headers);

        /**
         * Callers that only implement the two-argument onSuccess still get results. The play type
         * is dropped here, and the url and headers are forwarded unchanged.
         */
        default void onSuccess(String url, Map<String, String> headers, String playType) {
            onSuccess(url, headers);
        }
        
        /**
         * 解析失败
         * @param errorMsg 错误信息
         */
        void onError(String errorMsg);
    }

    /**
     * Result of one backend attempt. It starts as a failure with a generic message and the play
     * type "auto", so every early return in executeBackendResolveOnce only has to overwrite
     * errorMsg. playUrl, headers and qualities are only filled when success is set.
     */
    public static final class BackendResolveResult {
        boolean success;
        String playUrl;
        String playType = "auto";
        Map<String, String> headers;
        List<ResolvePlayQuality> qualities;
        String errorMsg = "后端解析失败";

        /**
         * Private so that only this class creates results.
         */
        private BackendResolveResult() {
        }
    }

    /**
     * JSON body for the resolve POST. Gson writes the field names given in SerializedName, and
     * unresolved ids are sent as 0 rather than left out.
     */
    public static final class ResolvePlayRequest {
        @SerializedName("contentId")
        final int contentId;
        @SerializedName("sourceId")
        final int sourceId;
        @SerializedName("episodeId")
        final int episodeId;
        @SerializedName("playItemId")
        final int playItemId;
        @SerializedName("playUrl")
        final String playUrl;
        @SerializedName("playSessionId")
        final String playSessionId;
        @SerializedName("forceParse")
        final boolean forceParse;
        @SerializedName("preferParse")
        final boolean preferParse;
        @SerializedName("fallbackToDirect")
        final boolean fallbackToDirect;
        @SerializedName("parseApi")
        final String parseApi;

        /**
         * urlIndex is the episode index, a position in the chosen source's episode list (VodBean's
         * findEpisode takes an episode id). An out-of-range sourceIndex, a null vod or a missing
         * episode leaves sourceId, episodeId and playItemId at 0.
         */
        public ResolvePlayRequest(VodBean vod, int sourceIndex, int urlIndex, String playUrl, String playSessionId, boolean forceParse, boolean preferParse, boolean fallbackToDirect, String parseApi) {
            this.contentId = vod != null ? vod.getId() : 0;
            int resolvedSourceId = 0;
            int resolvedEpisodeId = 0;
            int resolvedPlayItemId = 0;
            // The bounds check stops get() from throwing for a stale or negative source index; the
            // request is then still sent, with zero ids.
            if (vod != null && vod.getPlaySources() != null && sourceIndex >= 0 && sourceIndex < vod.getPlaySources().size()) {
                VodBean.GoMoviePlaySource source = vod.getPlaySources().get(sourceIndex);
                if (source != null) {
                    resolvedSourceId = source.id;
                    List<VodBean.GoMovieEpisode> episodes = vod.getEpisodesForSource(source.id);
                    VodBean.GoMovieEpisode episode = episodes != null && urlIndex >= 0 && urlIndex < episodes.size() ? episodes.get(urlIndex) : null;
                    if (episode != null) {
                        resolvedEpisodeId = episode.episodeId;
                        if (episode.qualities != null) {
                            for (VodBean.GoMovieQuality quality : episode.qualities) {
                                // TextUtils.equals treats two nulls as equal, so a null playUrl
                                // matches the first quality whose playUrl is also null. The first
                                // match wins, because of the break.
                                if (quality != null && TextUtils.equals(playUrl, quality.playUrl)) {
                                    resolvedPlayItemId = quality.playItemId;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            this.sourceId = resolvedSourceId;
            this.episodeId = resolvedEpisodeId;
            this.playItemId = resolvedPlayItemId;
            this.playUrl = playUrl;
            this.playSessionId = playSessionId;
            this.forceParse = forceParse;
            this.preferParse = preferParse;
            this.fallbackToDirect = fallbackToDirect;
            this.parseApi = parseApi;
        }
    }

    /**
     * Accepts two response shapes: a nested data object, or url, headers, qualities and playType
     * at the top level. executeBackendResolveOnce prefers data and falls back to toData().
     */
    public static final class ResolvePlayResponse {
        @SerializedName("code")
        int code;
        @SerializedName("msg")
        String msg;
        @SerializedName("url")
        String url;
        @SerializedName("playType")
        String playType;
        @SerializedName("headers")
        Map<String, String> headers;
        @SerializedName("qualities")
        List<ResolvePlayQuality> qualities;
        @SerializedName("data")
        ResolvePlayData data;

        private ResolvePlayResponse() {
        }

        /**
         * Wraps the top-level fields into a ResolvePlayData. It returns null when there is neither
         * a url nor any quality, which the caller treats as a failed response.
         */
        public ResolvePlayData toData() {
            if (TextUtils.isEmpty(url) && (qualities == null || qualities.isEmpty())) {
                return null;
            }
            ResolvePlayData data = new ResolvePlayData();
            data.url = url;
            data.headers = headers;
            data.qualities = qualities;
            data.playType = playType;
            return data;
        }
    }

    /**
     * Resolved payload. resolver and sourceTag are parsed but not read anywhere in this class.
     */
    public static final class ResolvePlayData {
        @SerializedName("url")
        String url;
        @SerializedName("playType")
        String playType;
        @SerializedName("headers")
        Map<String, String> headers;
        @SerializedName("qualities")
        List<ResolvePlayQuality> qualities;
        @SerializedName("resolver")
        String resolver;
        @SerializedName("sourceTag")
        String sourceTag;

        private ResolvePlayData() {
        }
    }

    /**
     * One selectable quality. Gson writes these objects back to JSON for the X-IQTV-Qualities
     * header, so any field added here also shows up in that header and in the cached headers.
     */
    public static final class ResolvePlayQuality {
        @SerializedName("quality")
        public String quality;
        @SerializedName("qualityName")
        public String qualityName;
        @SerializedName("playType")
        public String playType;
        @SerializedName("url")
        public String url;
        @SerializedName("pointsPlay")
        public int pointsPlay;
        @SerializedName("needVip")
        public boolean needVip;
        @SerializedName("needLogin")
        public boolean needLogin;
        @SerializedName("isPayPerView")
        public boolean isPayPerView;
        @SerializedName("vipBadge")
        public String vipBadge;
        @SerializedName("vipAllowedMemberGroupIds")
        public List<Integer> vipAllowedMemberGroupIds;
        @SerializedName("vipDisplayMemberGroupIds")
        public List<Integer> vipDisplayMemberGroupIds;
        @SerializedName("sort")
        public int sort;
        @SerializedName("subtitles")
        public List<VodBean.GoMovieSubtitle> subtitles;
    }
    
    private static final int MAX_PARALLEL_TASKS = 3; // 最大并行任务数
    
    // 存储当前正在执行的Http调用，用于取消操作
    private static List<Call> activeCalls = new ArrayList<>();
    
    /**
     * 解析播放地址（查询缓存并缓存结果）
     */
    public static void parsePlayUrl(VodBean vod, PlayFromBean playFrom, int episodeIndex, int sourceIndex,
                                  String playSessionId, ParseListener listener) {
        // Defaults for the common case: the cache is consulted (bypassCache false) and a
        // successful backend result is stored (cacheResult true).
        parsePlayUrl(vod, playFrom, episodeIndex, sourceIndex, playSessionId, false, true, listener);
    }
    
    /**
     * 解析播放地址，可选择是否跳过缓存和是否缓存结果
     * @param vod 视频对象
     * @param playFrom 播放源对象
     * @param episodeIndex 集数索引
     * @param sourceIndex 播放源索引
     * @param bypassCache 是否跳过缓存
     * @param cacheResult 是否缓存最终播放地址
     * @param listener 解析结果监听器
     */
    public static void parsePlayUrl(VodBean vod, PlayFromBean playFrom, int episodeIndex, int sourceIndex,
                                   String playSessionId, boolean bypassCache, boolean cacheResult, ParseListener listener) {
        // A negative episodeIndex is not rejected here; get() then throws, and the catch below
        // reports it as a parse exception. A null listener makes the call a silent no-op.
        if (vod == null || playFrom == null || playFrom.getUrls() == null || 
            episodeIndex >= playFrom.getUrls().size() || listener == null) {
            if (listener != null) {
                reportError(listener, "无效的解析参数");
            }
            return;
        }
        
        // Everything before a resolveByBackend hand-off runs on the caller's thread. Listener
        // callbacks are still deferred to the main looper through the notify and report helpers.
        try {
            // 通知检查缓存
            notifyStateChange(listener, PARSE_STATE_CHECKING, "正在检查缓存...");
            
            // 获取当前集数的URL
            UrlBean currentUrl = playFrom.getUrls().get(episodeIndex);
            // A null url is passed on as is; the routing checks below and the backend decide what
            // to do with it.
            String url = currentUrl.getUrl();

            // Routing order, first match wins: a usable cache entry, then a configured non-auto
            // line (forceParse), then an auto config (preferParse and fallbackToDirect), then a
            // direct media or HLS URL (preferParse and fallbackToDirect with no API), and finally
            // a plain backend request with every flag off.
            boolean forceConfiguredParse = shouldForceParseWithConfiguredLine(playFrom);
            // The cache is skipped for direct media or HLS URLs and for configured lines. For
            // example, an m3u8 source with no parse config never reads the cache, but it can still
            // write one after a backend success when cacheResult is true.
            boolean allowCacheLookup = !bypassCache 
                    && !forceConfiguredParse
                    && !isDirectPlayableUrl(url);
            PlayCache.PlayCacheEntry cachedEntry = allowCacheLookup
                    ? PlayCache.getInstance().get(vod.getId(), sourceIndex, episodeIndex)
                    : null;
            // 自动解析模式下，若缓存缺少多画质信息，跳过缓存以重新走后端解析
            if (cachedEntry != null && shouldPreferBackendParse(playFrom)) {
                // A cached entry counts as complete in auto mode only if its headers carry the
                // quality JSON. Entries written by parseWithWebView, or by a backend result with
                // no qualities, therefore fall through to a new backend resolve every time.
                Map<String, String> cachedHeaders = cachedEntry.getHeaders();
                boolean missingQualities = cachedHeaders == null
                        || !cachedHeaders.containsKey(HEADER_IQTV_QUALITIES);
                if (missingQualities) {
                    Log.d(TAG, "缓存缺少多画质信息，跳过缓存重新解析");
                    cachedEntry = null;
                }
            }

            // A cache hit calls back COMPLETED and then success. No network request is made and no
            // worker thread is started.
            if (cachedEntry != null) {
                Log.d(TAG, "缓存命中，直接使用缓存的播放地址");
                notifyStateChange(listener, PARSE_STATE_COMPLETED, "缓存解析完成");
                reportSuccess(listener, cachedEntry.getUrl(), cachedEntry.getHeaders(), cachedEntry.getPlayType());
                return;
            }
            // shouldForceParseWithConfiguredLine only returns true when getParseConfig() is
            // non-null, so the getApi() call below cannot hit a null config.
            if (forceConfiguredParse) {
                Log.d(TAG, "检测到已配置解析线路，强制走解析: " + url);
                resolveByBackend(vod, sourceIndex, episodeIndex, url, playSessionId, cacheResult, true, false, false,
                        playFrom.getParseConfig().getApi(), listener);
                return;
            }

            // Reached only when the config type is "auto", which the previous branch excludes. The
            // configured API is passed along when one exists.
            if (shouldPreferBackendParse(playFrom)) {
                Log.d(TAG, "检测到自动解析策略，优先请求后端解析: " + url);
                resolveByBackend(vod, sourceIndex, episodeIndex, url, playSessionId, cacheResult, false, true, true,
                        playFrom.getParseConfig() != null ? playFrom.getParseConfig().getApi() : null, listener);
                return;
            }

            if (isDirectPlayableUrl(url)) {
                Log.d(TAG, "直链优先请求后端匹配解析线路: " + url);
                resolveByBackend(vod, sourceIndex, episodeIndex, url, playSessionId, cacheResult, false, true, true, null, listener);
                return;
            }

            // Fallback for non-media URLs with no parse config, or with a config that has an empty
            // API and a type other than "auto".
            resolveByBackend(vod, sourceIndex, episodeIndex, url, playSessionId, cacheResult, false, false, false, null, listener);
            
        } catch (Exception e) {
            // Only synchronous failures land here; failures on the worker thread are reported
            // inside resolveByBackend.
            Log.e(TAG, "解析过程中发生异常: " + e.getMessage(), e);
            reportError(listener, "解析异常: " + e.getMessage());
        }
    }

    /**
     * Overload for paths that have no play type; "auto" lets reconcilePlayType decide from the
     * URL.
     */
    private static void reportSuccess(ParseListener listener, String url, Map<String, String> headers) {
        reportSuccess(listener, url, headers, "auto");
    }

    /**
     * The play type is reconciled against the URL again at delivery time, so cached and WebView
     * results go through the same adjustment as backend results.
     */
    private static void reportSuccess(ParseListener listener, String url, Map<String, String> headers, String playType) {
        if (listener == null) {
            return;
        }
        // Posting to the main looper keeps this success after any state change posted earlier from
        // the same thread.
        mainHandler.post(() -> listener.onSuccess(url, headers, PlayableUrlUtils.reconcilePlayType(playType, url)));
    }
    
    /**
     * 取消所有正在进行的解析任务
     */
    public static void cancelAllParseTasks() {
        // Cancelling makes each call's execute or enqueue callback fail. The removals those paths
        // do later become harmless no-ops, because the list is cleared here. Worker threads are
        // not interrupted by this method.
        synchronized (activeCalls) {
            for (Call call : activeCalls) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
            activeCalls.clear();
        }
        Log.d(TAG, "已取消所有解析任务");
    }
    
    /**
     * 检查M3U8是否包含图片序列，如果是则不适合直接播放
     * @param m3u8Url M3U8地址
     * @return true表示包含图片序列，false表示不包含
     */
    public static boolean containsImageSequence(String m3u8Url) {
        // Anything that is not an HLS URL is reported as having no image sequence, without any
        // network access.
        if (TextUtils.isEmpty(m3u8Url) || !PlayableUrlUtils.isHlsUrl(m3u8Url)) {
            return false;
        }
        
        // This issues a blocking execute(), so it has to be called off the main thread, where
        // Android would throw NetworkOnMainThreadException. That exception is caught below, and
        // the method then returns false.
        try {
            // 发送请求获取M3U8内容，使用较短的超时时间避免阻塞
            Request request = new Request.Builder()
                    .url(m3u8Url)
                    .build();
            
            // 使用较短的超时时间，避免阻塞播放流程
            OkHttpClient shortTimeoutClient = client.newBuilder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            
            // The short-timeout client is derived with newBuilder, so it reuses the shared
            // client's configuration, interceptors and connection pool; only the timeouts change.
            Response response = shortTimeoutClient.newCall(request).execute();
            
            if (response.isSuccessful() && response.body() != null) {
                // Reads the whole playlist into memory and matches the extensions as plain
                // substrings of the lowercased text. For example, a segment line "seg001.PNG" or a
                // query string containing ".jpg" both return true.
                String m3u8Content = response.body().string();
                
                // 检查常见的图片格式
                String[] imageExtensions = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"};
                for (String ext : imageExtensions) {
                    if (m3u8Content.toLowerCase().contains(ext)) {
                        Log.w(TAG, "检测到m3u8包含图片序列: " + ext);
                        return true;
                    }
                }
            }
            response.close();
        } catch (SocketTimeoutException timeoutException) {
            // 超时异常单独处理，不记录为错误
            Log.w(TAG, "检测m3u8图片序列超时，跳过检测: " + timeoutException.getMessage());
        } catch (Exception e) {
            // 其他异常也不影响播放流程
            Log.w(TAG, "检测m3u8图片序列时出错: " + e.getMessage());
        }
        
        // Non-2xx responses, empty bodies, timeouts and any other exception all end here, so
        // failures never block playback.
        return false;
    }
    
    /**
     * One synchronous backend attempt, run on the resolveByBackend thread. It never throws: every
     * failure comes back as a BackendResolveResult whose errorMsg later drives
     * isRetryableResolveError.
     */
    private static BackendResolveResult executeBackendResolveOnce(VodBean vod, int sourceIndex, int episodeIndex, String playUrl,
                                                                  String playSessionId, boolean forceParse, boolean preferParse,
                                                                  boolean fallbackToDirect, String configuredParseApi) {
        BackendResolveResult result = new BackendResolveResult();
        Call call = null;

        try {
            // A new Gson per call; the request object pulls its ids from vod using sourceIndex and
            // episodeIndex.
            String jsonBody = new Gson().toJson(new ResolvePlayRequest(vod, sourceIndex, episodeIndex, playUrl,
                    playSessionId, forceParse, preferParse, fallbackToDirect, configuredParseApi));
            Request.Builder requestBuilder = new Request.Builder()
                    .url(ApiConfig.buildUrl(PLAY_RESOLVE_ENDPOINT))
                    .post(RequestBody.create(jsonBody, JSON_MEDIA_TYPE));

            // The app token and the user token are added independently; an empty token just leaves
            // out its headers.
            String appToken = ApiConfig.getAppToken();
            if (!TextUtils.isEmpty(appToken)) {
                requestBuilder.header("X-IQTV-App-Token", appToken);
            }
            // The same user token goes out twice, as x-uc-token and as a Bearer Authorization
            // header.
            String token = PlaybackConfig.getToken();
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.header("x-uc-token", token);
                requestBuilder.header("Authorization", "Bearer " + token);
            }

            Request request = requestBuilder.build();
            call = client.newCall(request);

            // Registered before execute so that cancelAllParseTasks can cancel a request that is
            // blocked on the network.
            synchronized (activeCalls) {
                activeCalls.add(call);
            }

            Response response = call.execute();
            if (!response.isSuccessful()) {
                // The message format "HTTP <code>" is what isRetryableResolveError matches after
                // lowercasing. For example, 503 gives "后端解析请求失败: http 503", which matches the
                // "http 5" prefix and is retried.
                result.errorMsg = "后端解析请求失败: HTTP " + response.code();
                response.close();
                return result;
            }

            // A missing body becomes an empty string, and Gson then returns null for it, so it is
            // reported as an empty response.
            String body = response.body() != null ? response.body().string() : "";
            ResolvePlayResponse resolveResponse = new Gson().fromJson(body, ResolvePlayResponse.class);
            if (resolveResponse == null) {
                result.errorMsg = "后端解析返回为空";
                return result;
            }

            // Nested data wins whenever it is present, even if top-level url fields are also set.
            ResolvePlayData data = resolveResponse.data != null ? resolveResponse.data : resolveResponse.toData();
            // Because && binds tighter than ||, this fails when the code is neither 0 nor 200, or
            // when there is no data at all. For example, code 200 with data present passes, while
            // code 0 with no url and no qualities fails.
            if (resolveResponse.code != 0 && resolveResponse.code != 200 || data == null) {
                result.errorMsg = !TextUtils.isEmpty(resolveResponse.msg)
                        ? resolveResponse.msg
                        : "后端解析失败";
                return result;
            }
            if (TextUtils.isEmpty(data.url)) {
                result.errorMsg = "后端解析未返回播放地址";
                return result;
            }
            // Only an address that PlayableUrlUtils accepts as a resolved playable URL counts as
            // success; other addresses produce a retryable error message.
            if (!PlayableUrlUtils.isResolvedPlayableUrl(data.url)) {
                result.errorMsg = "后端解析返回了非直连地址";
                return result;
            }
            // Drops qualities that are null, have an empty url, or have an unplayable url. If none
            // survive, the original list is kept: for [good, bad] the result is [good], but for
            // [bad] it stays [bad].
            List<ResolvePlayQuality> filteredQualities = data.qualities;
            if (filteredQualities != null && !filteredQualities.isEmpty()) {
                List<ResolvePlayQuality> validQualities = new ArrayList<>();
                for (ResolvePlayQuality quality : data.qualities) {
                    if (quality == null || TextUtils.isEmpty(quality.url)) {
                        continue;
                    }
                    if (PlayableUrlUtils.isResolvedPlayableUrl(quality.url)) {
                        validQualities.add(quality);
                    } else {
                        Log.w(TAG, "丢弃不可播画质: " + quality.qualityName + " url=" + quality.url);
                    }
                }
                if (!validQualities.isEmpty()) {
                    data.qualities = validQualities;
                }
            }

            result.success = true;
            result.playUrl = data.url;
            result.playType = PlayableUrlUtils.reconcilePlayType(data.playType, data.url);
            // A missing header map becomes an empty mutable map, so resolveByBackend can add the
            // quality JSON to it.
            result.headers = data.headers != null ? data.headers : new HashMap<>();
            result.qualities = data.qualities;
            return result;
        } catch (SocketTimeoutException e) {
            // A time-out is an InterruptedIOException too, but no cancel: its message ("timeout",
            // "timed out") is kept, so resolveByBackend retries it.
            result.errorMsg = "后端解析异常: " + e.getMessage();
            return result;
        } catch (InterruptedIOException e) {
            // Restores the interrupt flag that the I/O exception consumed. The message set below
            // is not in the retryable list, so the loop reports it instead of retrying.
            Thread.currentThread().interrupt();
            result.errorMsg = "后端解析已取消";
            return result;
        } catch (Exception e) {
            // The exception text is kept in the message, so a connection error ("connection
            // refused", "connection reset") is retried by resolveByBackend.
            result.errorMsg = "后端解析异常: " + e.getMessage();
            return result;
        } finally {
            // Runs on every exit path, including early returns and exceptions, so activeCalls only
            // holds calls that are actually in flight.
            if (call != null) {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
            }
        }
    }

    /**
     * Guesses from the URL alone: HLS gives "m3u8", any ".mp4" substring (case-insensitive) gives
     * "mp4", and anything else, including null, gives "auto". For example, "a.MP4?x=1" gives
     * "mp4".
     */
    private static String inferPlayType(String url) {
        if (PlayableUrlUtils.isHlsUrl(url)) {
            return "m3u8";
        }
        if (url != null && url.toLowerCase().contains(".mp4")) {
            return "mp4";
        }
        return "auto";
    }

    /**
     * True for plain media files and HLS playlists; parsePlayUrl uses it both to skip the cache
     * lookup and to pick the direct-URL request flags.
     */
    private static boolean isDirectPlayableUrl(String url) {
        return PlayableUrlUtils.isDirectMediaUrl(url)
                || PlayableUrlUtils.isHlsUrl(url);
    }

    /**
     * Decides retries by substring match on the lowercased message, so "HTTP 502" in the text
     * matches "http 502". It covers the empty, unplayable and 5xx messages built in
     * executeBackendResolveOnce, server messages reporting codes 404, 500, 502 and 503, and
     * timeout or connection errors. An empty or null message is never retried.
     */
    public static boolean isRetryableResolveError(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            return false;
        }
        String normalized = errorMsg.toLowerCase();
        return normalized.contains("解析均失败")
                || normalized.contains("直连线路解析失败")
                || normalized.contains("deadline exceeded")
                || normalized.contains("timeout")
                || normalized.contains("timed out")
                || normalized.contains("connection reset")
                || normalized.contains("connection refused")
                || normalized.contains("后端解析请求失败: http 5")
                || normalized.contains("http 429")
                || normalized.contains("http 502")
                || normalized.contains("http 503")
                || normalized.contains("http 504")
                || normalized.contains("解析失败 code=404")
                || normalized.contains("解析失败 code=500")
                || normalized.contains("解析失败 code=502")
                || normalized.contains("解析失败 code=503")
                || normalized.contains("后端解析未返回播放地址")
                || normalized.contains("后端解析返回了非直连地址")
                || normalized.contains("后端解析返回为空")
                || normalized.contains("网络请求失败");
    }
    
    /**
     * 使用API直接解析
     */
    private static void parseWithApi(String apiUrl, ParseListener listener) {
        // 创建GET请求
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();
        
        // 执行请求
        Call httpCall = client.newCall(request);
        
        // 添加到活跃请求列表
        synchronized (activeCalls) {
            // Tracked the same way as the synchronous backend calls; both callbacks remove it
            // again before they report.
            activeCalls.add(httpCall);
        }
        
        // The callbacks run on an OkHttp thread, and reporting posts to the main looper.
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 从活跃请求列表中移除
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
                
                Log.e(TAG, "API解析请求失败: " + e.getMessage(), e);
                // The "网络请求失败" prefix is one of the phrases isRetryableResolveError treats as
                // retryable.
                reportError(listener, "网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 从活跃请求列表中移除
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
                
                if (!response.isSuccessful()) {
                    response.close();
                    reportError(listener, "服务器错误: " + response.code());
                    return;
                }
                
                // string() reads and closes the body, and a missing body counts as an empty
                // response.
                String responseData = response.body() != null ? response.body().string() : null;
                if (TextUtils.isEmpty(responseData)) {
                    reportError(listener, "空响应");
                    return;
                }
                
                // The raw body text is taken as the play URL without trimming or parsing, so
                // surrounding whitespace or JSON would be passed through to the listener.
                String videoUrl = responseData; // 直接使用响应内容作为URL
                Map<String, String> headers = new HashMap<>(); // 创建空的headers map

                // 报告成功
                reportSuccess(listener, videoUrl, headers);
            }
        });
    }
    
    /**
     * 使用WebView解析
     */
    private static void parseWithWebView(VodBean vod, PlayFromBean playFrom, 
                                       int episodeIndex, int sourceIndex, ParseListener listener) {
        // Any exception in this setup, including a null parse config or an out-of-range episode
        // index, is reported as a WebView parse exception.
        try {
            notifyStateChange(listener, PARSE_STATE_PARSING, "使用WebView解析中...");
            
            // 获取解析接口
            String parseApi = playFrom.getParseConfig().getApi();
            // The episode URL is sent to the configured parse API, and the WebView flow reports
            // its result through the callbacks below.
            UrlBean currentUrl = playFrom.getUrls().get(episodeIndex);
            String url = currentUrl.getUrl();
            
            if (TextUtils.isEmpty(parseApi) || TextUtils.isEmpty(url)) {
                reportError(listener, "无效的解析参数");
                return;
            }
            
            // 使用JieXiUtils2进行WebView解析
            JieXiUtils2.INSTANCE.getPlayUrl(parseApi, url, 0, new BackListener() {
                @Override
                public void onSuccess(String backUrl, int curParseIndex, Map<String, String> headers) {
                    // Only a non-empty result is cached. It is stored with the five-argument put,
                    // so it has no play type and no quality header, and auto mode in parsePlayUrl
                    // will not reuse it.
                    if (!TextUtils.isEmpty(backUrl)) {
                        // 缓存结果
                        PlayCache.getInstance().put(vod.getId(), sourceIndex, episodeIndex, backUrl, headers);
                        
                        // COMPLETED is posted before success, so the listener sees the state
                        // change first.
                        notifyStateChange(listener, PARSE_STATE_COMPLETED, "WebView解析完成");
                        reportSuccess(listener, backUrl, headers);
                    } else {
                        reportError(listener, "解析结果为空");
                    }
                }
                
                @Override
                public void onError() {
                    // No detail comes with this callback, so the listener always gets the same
                    // fixed message.
                    reportError(listener, "WebView解析失败");
                }
                
                @Override
                public void onProgressUpdate(String info) {
                    // 更新解析进度信息
                    notifyStateChange(listener, PARSE_STATE_PARSING, info);
                }
            }, -1);
            
        } catch (Exception e) {
            Log.e(TAG, "WebView解析过程中发生异常: " + e.getMessage(), e);
            reportError(listener, "WebView解析异常: " + e.getMessage());
        }
    }
    
    /**
     * 报告解析错误
     */
    private static void reportError(ParseListener listener, String errorMsg) {
        // A null listener drops the error quietly rather than throwing.
        if (listener == null) {
            return;
        }
        
        // 确保在主线程中执行回调
        mainHandler.post(() -> {
            // Both callbacks run in one posted task, so a listener never sees the ERROR state
            // without the onError call that follows it.
            listener.onStateChanged(PARSE_STATE_ERROR, errorMsg);
            listener.onError(errorMsg);
        });
    }
    
    /**
     * 通知状态变化
     */
    private static void notifyStateChange(ParseListener listener, int state, String message) {
        // Like the other report helpers, this posts even when called from the main thread, so the
        // callback always runs later and never inline.
        if (listener == null) {
            return;
        }
        
        // 确保在主线程中执行回调
        mainHandler.post(() -> listener.onStateChanged(state, message));
    }

    /**
     * Starts a new named thread for each call and returns at once. The thread makes up to five
     * attempts with growing sleeps, caches the first success when cacheResult is set, and reports
     * exactly one success or error unless it is interrupted, in which case the listener gets
     * nothing.
     */
    private static void resolveByBackend(VodBean vod, int sourceIndex, int episodeIndex, String playUrl,
                                         String playSessionId, boolean cacheResult, boolean forceParse,
                                         boolean preferParse, boolean fallbackToDirect, String configuredParseApi,
                                         ParseListener listener) {
        new Thread(() -> {
            try {
                String lastErrorMsg = "后端解析失败";
                // attempt runs from 0 to 4. Attempt 0 is the first request, and attempts 1 to 4
                // sleep attempt × 1000 ms first, so the fourth retry waits 4 seconds.
                for (int attempt = 0; attempt <= BACKEND_RESOLVE_MAX_RETRIES; attempt++) {
                    // An interrupt between attempts ends the thread without any listener callback.
                    if (Thread.currentThread().isInterrupted()) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    if (attempt == 0) {
                        notifyStateChange(listener, PARSE_STATE_PARSING, "请求后端解析中...");
                    } else {
                        notifyStateChange(listener, PARSE_STATE_PARSING, "解析重试中(" + attempt + "/" + BACKEND_RESOLVE_MAX_RETRIES + ")...");
                        Thread.sleep(BACKEND_RESOLVE_RETRY_BASE_MS * attempt);
                    }

                    BackendResolveResult backendResult = executeBackendResolveOnce(vod, sourceIndex, episodeIndex, playUrl,
                            playSessionId, forceParse, preferParse, fallbackToDirect, configuredParseApi);
                    if (backendResult.success) {
                        // After a success executeBackendResolveOnce has already swapped a null map
                        // for an empty one; the check here is a second guard.
                        Map<String, String> headers = backendResult.headers != null ? backendResult.headers : new HashMap<>();
                        if (backendResult.qualities != null && !backendResult.qualities.isEmpty()) {
                            // Serialising the qualities into the headers map lets them reach both
                            // the cache and the listener through the same headers argument. The
                            // cache check in parsePlayUrl looks for exactly this key.
                            headers.put(HEADER_IQTV_QUALITIES, new Gson().toJson(backendResult.qualities));
                        }
                        // The cache key is (vod id, sourceIndex, episodeIndex); an entry written
                        // here replaces any entry under the same key.
                        if (cacheResult) {
                            PlayCache.getInstance().put(vod.getId(), sourceIndex, episodeIndex,
                                    backendResult.playUrl, headers, backendResult.playType);
                        }
                        notifyStateChange(listener, PARSE_STATE_COMPLETED, "后端解析完成");
                        reportSuccess(listener, backendResult.playUrl, headers, backendResult.playType);
                        return;
                    }

                    lastErrorMsg = backendResult.errorMsg;
                    // The loop stops on the first non-retryable error, or after the final attempt,
                    // reporting the last attempt's message. For example, five timeouts in a row
                    // end with the fifth timeout message.
                    if (!isRetryableResolveError(lastErrorMsg) || attempt == BACKEND_RESOLVE_MAX_RETRIES) {
                        reportError(listener, lastErrorMsg);
                        return;
                    }
                    Log.w(TAG, "后端解析失败，准备重试(" + attempt + "/" + BACKEND_RESOLVE_MAX_RETRIES + "): " + lastErrorMsg);
                }

                // Reports the most recent attempt's error if the loop ever ends without returning.
                reportError(listener, lastErrorMsg);
            } catch (InterruptedException e) {
                Log.d(TAG, "后端解析已取消: " + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Interruptions that reach here wrapped in an I/O exception, or with the thread's
                // interrupt flag set, count as cancellation and produce no error callback.
                if (e instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) {
                    Log.d(TAG, "后端解析已取消: " + e.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.e(TAG, "后端解析异常: " + e.getMessage(), e);
                reportError(listener, "后端解析异常: " + e.getMessage());
            }
        }, "EnhancedParser-BackendResolve").start();
    }

    /**
     * True when a parse API is configured and the type is anything other than "auto", compared
     * case-insensitively. A null type also counts as configured, since
     * "auto".equalsIgnoreCase(null) is false.
     */
    private static boolean shouldForceParseWithConfiguredLine(PlayFromBean playFrom) {
        if (playFrom == null || playFrom.getParseConfig() == null) {
            return false;
        }
        if (TextUtils.isEmpty(playFrom.getParseConfig().getApi())) {
            return false;
        }
        String type = playFrom.getParseConfig().getType();
        // auto 类型不视为已配置的解析线路
        if ("auto".equalsIgnoreCase(type)) {
            return false;
        }
        return true;
    }

    /**
     * True for type "auto" in any case, whether or not an API is set; it never overlaps with
     * shouldForceParseWithConfiguredLine.
     */
    private static boolean shouldPreferBackendParse(PlayFromBean playFrom) {
        return playFrom != null
                && playFrom.getParseConfig() != null
                && "auto".equalsIgnoreCase(playFrom.getParseConfig().getType());
    }
}
