/*
 * Declares the app's HTTP API as a Retrofit interface: each abstract method binds one endpoint
 * path and verb to a typed response, and the arguments become query strings, form fields, request
 * bodies, path segments, multipart parts or headers according to their annotations. Every call
 * returns an Observable that wraps either a BaseResult envelope or, for several movie-list and search
 * queries, a PageResult, whose payload is read into the imported bean types or into loose maps.
 * The methods hold no shared state. Related calls, such as prepareRewardedAd and
 * completeRewardedAd or the several QR-login calls, are separate methods, and any order between
 * them is left to the caller.
 */
package app.ads

import cn.calsavel.av.CheckVodTrySeeBean
import cn.calsavel.vod.bean.AccountDeletionStatusBean
import cn.calsavel.vod.bean.AiCapabilities
import cn.calsavel.vod.bean.AiConversationBean
import cn.calsavel.vod.bean.AiConversationMessageBean
import cn.calsavel.vod.bean.AiConversationPage
import cn.calsavel.vod.bean.AiConversationSendResult
import cn.calsavel.vod.bean.AiTaskBean
import cn.calsavel.vod.bean.AppUpdateBean
import cn.calsavel.vod.bean.AuthLoginCapabilitiesBean
import cn.calsavel.vod.bean.AuthOauthSocialPlatformBean
import cn.calsavel.vod.bean.AuthRegisterSettingBean
import cn.calsavel.vod.bean.AuthTermBean
import cn.calsavel.vod.bean.BaseResult
import cn.calsavel.vod.bean.BindGateCheckBean
import cn.calsavel.vod.bean.BindStatusBean
import cn.calsavel.vod.bean.BuiltinCaptchaBean
import cn.calsavel.vod.bean.CaptchaCheckRequiredBean
import cn.calsavel.vod.bean.CaptchaConfigBean
import cn.calsavel.vod.bean.CaptchaPublicConfigBean
import cn.calsavel.vod.bean.CardBuyBean
import cn.calsavel.vod.bean.CommentBean
import cn.calsavel.vod.bean.CommentReportTypeDto
import cn.calsavel.vod.bean.CommunityGroupBean
import cn.calsavel.vod.bean.CustomerServiceBean
import cn.calsavel.vod.bean.DeviceLimitBean
import cn.calsavel.vod.bean.DeviceSysConfigBean
import cn.calsavel.vod.bean.Geetest3RegisterBean
import cn.calsavel.vod.bean.Geetest3VerifyRequest
import cn.calsavel.vod.bean.GeetestCheckBean
import cn.calsavel.vod.bean.GeetestInitBean
import cn.calsavel.vod.bean.GeetestVerifyBean
import cn.calsavel.vod.bean.GeoLocationPublicConfigBean
import cn.calsavel.vod.bean.GetScoreBean
import cn.calsavel.vod.bean.GrowthLogBean
import cn.calsavel.vod.bean.GrowthTaskBean
import cn.calsavel.vod.bean.GrowthTaskCompleteBean
import cn.calsavel.vod.bean.JPushClientConfigBean
import cn.calsavel.vod.bean.LoginData
import cn.calsavel.vod.bean.MarkMessagesReadBody
import cn.calsavel.vod.bean.MovieCommentPostData
import cn.calsavel.vod.bean.MoviePlayStartData
import cn.calsavel.vod.bean.NewFeedback
import cn.calsavel.vod.bean.OAuthBindStatusBean
import cn.calsavel.vod.bean.Page
import cn.calsavel.vod.bean.PageResult
import cn.calsavel.vod.bean.PersonProfileBean
import cn.calsavel.vod.bean.PlatformConfigBean
import cn.calsavel.vod.bean.PointsLogBean
import cn.calsavel.vod.bean.PurchaseMovieListBean
import cn.calsavel.vod.bean.PushRegisterDeviceBody
import cn.calsavel.vod.bean.PushSettingsData
import cn.calsavel.vod.bean.QRCheckStatusResp
import cn.calsavel.vod.bean.QRGenerateResp
import cn.calsavel.vod.bean.QRScanResp
import cn.calsavel.vod.bean.RankBoardBean
import cn.calsavel.vod.bean.RankBoardCategoryBean
import cn.calsavel.vod.bean.RankBoardDetailBean
import cn.calsavel.vod.bean.RequestMovieConfigBean
import cn.calsavel.vod.bean.SetBackgroundBean
import cn.calsavel.vod.bean.ShortDramaDetailBean
import cn.calsavel.vod.bean.ShortDramaFeedBean
import cn.calsavel.vod.bean.TaskBean
import cn.calsavel.vod.bean.TaskChestBean
import cn.calsavel.vod.bean.TencentCaptchaVerifyBean
import cn.calsavel.vod.bean.TencentCaptchaVerifyRequest
import cn.calsavel.vod.bean.TopicDetailGoData
import cn.calsavel.vod.bean.TopicFavoriteItemBean
import cn.calsavel.vod.bean.UMengClientConfigBean
import cn.calsavel.vod.bean.UcAvatarUploadBean
import cn.calsavel.vod.bean.UcInboxPageBean
import cn.calsavel.vod.bean.UcPayCreateOrderRespBean
import cn.calsavel.vod.bean.UcPayOrderListBean
import cn.calsavel.vod.bean.UcPayOrderStatusRespBean
import cn.calsavel.vod.bean.UcPayStorefrontBean
import cn.calsavel.vod.bean.UcPlayProgressItemBean
import cn.calsavel.vod.bean.UcSessionItemBean
import cn.calsavel.vod.bean.UcUnreadCountBean
import cn.calsavel.vod.bean.UcUserProfileBean
import cn.calsavel.vod.bean.UserBackgroundBean
import cn.calsavel.vod.bean.UserDeviceItemBean
import cn.calsavel.vod.bean.UserInfoBean
import cn.calsavel.vod.bean.VodBean
import cn.calsavel.vod.bean.WantSeeMyItem
import cn.calsavel.vod.netservice.dto.CommentReactionBody
import cn.calsavel.vod.netservice.dto.CommentReportBody
import cn.calsavel.vod.netservice.dto.MovieCommentCreateBody
import cn.calsavel.vod.netservice.dto.MovieFavoriteStatusData

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import io.reactivex.Observable

/**
 * Every path lacks a leading slash, so Retrofit resolves it against the base URL's path, not the
 * host root. ClientAdPlacement, ClientAdEvent, ContentAccessTargetRequest, RewardedAccessSession
 * and ContentAccessCheckResult have no import, so they resolve from this same package. Several
 * endpoints are declared more than once with different parameter sets or envelope types. Changing
 * one declaration leaves the others untouched. @JvmSuppressWildcards keeps the Map<String, Any>
 * bodies free of the wildcard Kotlin would write, which Retrofit refuses.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * Both parameters are non-null and have no defaults, so every call must supply platform and
     * scene, and both always appear in the query string.
     */
    @GET("platform/config")
    fun getPlatformConfig(
        @Query("platform") platform: String,
        @Query("scene") scene: String
    ): Observable<BaseResult<PlatformConfigBean>>

    /**
     * The server receives version and os as plain strings. Any comparison of versions is done by
     * the server, not here.
     */
    @GET("platform/app/version-check")
    fun checkAppVersion(
        @Query("version") version: String,
        @Query("os") os: String
    ): Observable<BaseResult<AppUpdateBean>>

    /**
     * Callers that omit arguments get platform=app and business=long_video. scene and codes
     * default to null, and Retrofit leaves out a null query parameter entirely, so the bare call
     * asks for every placement of that platform and business. codes is a single string, so several
     * codes must be joined before the call.
     */
    @GET("operation/ad-placement/client-config")
    fun getClientAdConfig(
        @Query("platform") platform: String = "app",
        @Query("business") business: String = "long_video",
        @Query("scene") scene: String? = null,
        @Query("codes") codes: String? = null
    ): Observable<BaseResult<List<ClientAdPlacement>>>

    /**
     * Only the response envelope is typed as Any, so a caller can check success but gets no typed
     * payload back.
     */
    @POST("operation/ad-placement/events")
    fun reportAdPlacementEvents(
        @Body body: ClientAdEvent
    ): Observable<BaseResult<Any>>

    /**
     * The same ContentAccessTargetRequest type is also sent to purchaseWithCoins and checkAccess.
     * The returned RewardedAccessSession is the typed result of this step.
     */
    @POST("content/access/rewarded/prepare")
    fun prepareRewardedAd(
        @Body body: ContentAccessTargetRequest
    ): Observable<BaseResult<RewardedAccessSession>>

    /**
     * The body is a Map of String to String. Any identifier or flag returned by prepareRewardedAd
     * has to be turned into a string before it goes into this map.
     */
    @POST("content/access/rewarded/complete")
    fun completeRewardedAd(
        @Body body: Map<String, String>
    ): Observable<BaseResult<Any>>

    /**
     * This and the other invite endpoints return an untyped Map<String, Any>. Callers must look up
     * keys and cast values themselves, and a renamed server field fails at that lookup, not at
     * parsing.
     */
    @POST("user-center/user/invite/web-session-ticket")
    fun createInviteWebSessionTicket(): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/share-info")
    fun getInviteShareInfo(): Observable<BaseResult<Map<String, Any>>>

    @POST("user-center/user/invite/bind-code")
    @FormUrlEncoded
    fun bindInviteCode(
        @Field("invite_code") inviteCode: String
    ): Observable<BaseResult<Map<String, Any>>>

    /**
     * Device and session management take free-form maps. The keys the server expects are chosen by
     * the caller, not checked here.
     */
    @POST("user-center/device/unbind")
    fun unbindDevice(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/device/rename")
    fun renameDevice(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @GET("user-center/session/list")
    fun getSessionList(): Observable<BaseResult<List<UcSessionItemBean>>>

    /**
     * kickoutSession ends one session chosen through the body map. logoutAllSessions, two
     * declarations below, takes no arguments at all.
     */
    @POST("user-center/session/kickout")
    fun kickoutSession(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/session/logout-all")
    fun logoutAllSessions(): Observable<BaseResult<Any>>

    @GET("user-center/invite/system-config")
    fun getInviteSystemConfig(): Observable<BaseResult<Map<String, Any>>>

    /**
     * Like the other login calls, this returns LoginData in the envelope. refreshToken below also
     * returns LoginData, so a refresh yields the same shape as a fresh login.
     */
    @POST("user-center/auth/oneclick-login")
    fun loginOneClick(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    /**
     * QR confirm and cancel send the code id as the form field qrcode_id. checkQrLoginStatus and
     * scanQrLogin pass it as the query parameter id instead.
     */
    @FormUrlEncoded
    @POST("user-center/qr-login/confirm")
    fun confirmQrLogin(
        @Field("qrcode_id") qrcodeId: String
    ): Observable<BaseResult<Any>>

    @POST("user-center/auth/refresh-token")
    fun refreshToken(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    /**
     * clientType defaults to native. userId defaults to null and is then dropped from the query,
     * so anonymous callers can register without it.
     */
    @GET("service/captcha/geetest3/register")
    fun geetest3Register(
        @Query("clientType") clientType: String = "native",
        @Query("userId") userId: String? = null
    ): Observable<BaseResult<Geetest3RegisterBean>>

    @POST("service/captcha/geetest3/verify")
    fun verifyGeetest3(
        @Body request: Geetest3VerifyRequest
    ): Observable<BaseResult<Any>>

    /**
     * Unlike geetest3Register, this variant needs a scene, and it returns GeetestInitBean rather
     * than Geetest3RegisterBean.
     */
    @GET("service/captcha/app-geetest3/register")
    fun geetestInit(
        @Query("scene") scene: String,
        @Query("clientType") clientType: String = "native",
        @Query("userId") userId: String? = null
    ): Observable<BaseResult<GeetestInitBean>>

    /**
     * The five challenge-result fields are non-null and always sent as form fields named in snake
     * case. client_type falls back to native when the caller leaves it out.
     */
    @FormUrlEncoded
    @POST("service/captcha/app-geetest3/verify")
    fun geetestVerify(
        @Field("scene") scene: String,
        @Field("geetest_challenge") challenge: String,
        @Field("geetest_validate") validate: String,
        @Field("geetest_seccode") seccode: String,
        @Field("session_key") sessionKey: String,
        @Field("client_type") clientType: String = "native"
    ): Observable<BaseResult<GeetestVerifyBean>>

    /**
     * This verify call takes a typed request body. The Geetest variant above uses form fields
     * instead.
     */
    @POST("service/captcha/app-tencent/verify")
    fun verifyTencentCaptcha(
        @Body request: TencentCaptchaVerifyRequest
    ): Observable<BaseResult<TencentCaptchaVerifyBean>>

    /**
     * These lookups are all keyed by a required scene. They return different bean types per
     * endpoint: GeetestCheckBean, CaptchaConfigBean and CaptchaCheckRequiredBean.
     */
    @GET("service/captcha/app-geetest/check_required")
    fun checkGeetestRequired(
        @Query("scene") scene: String
    ): Observable<BaseResult<GeetestCheckBean>>

    @GET("service/captcha/app-config")
    fun getCaptchaConfig(
        @Query("scene") scene: String
    ): Observable<BaseResult<CaptchaConfigBean>>

    /**
     * This takes no scene, unlike getCaptchaConfig, so it returns one configuration that is not
     * tied to any scene.
     */
    @GET("service/captcha/public-config")
    fun getCaptchaPublicConfig(): Observable<BaseResult<CaptchaPublicConfigBean>>

    @GET("service/captcha/app-check_required")
    fun getCaptchaCheckRequired(
        @Query("scene") scene: String
    ): Observable<BaseResult<CaptchaCheckRequiredBean>>

    /**
     * It is declared as POST but has no parameters, so Retrofit sends an empty request body.
     */
    @POST("base/captcha")
    fun getBuiltinCaptcha(): Observable<BaseResult<BuiltinCaptchaBean>>

    @POST("user-center/auth/mobile-code-login")
    fun loginByMobileCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    @POST("user-center/auth/email-code-login")
    fun loginByEmailCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    /**
     * Login settings come back as an untyped map. Login capabilities, by contrast, are typed and
     * keyed by platform.
     */
    @GET("auth/pub/login/setting")
    fun getLoginSetting(): Observable<BaseResult<Map<String, Any>>>

    @GET("auth/pub/login/capabilities")
    fun getLoginCapabilities(
        @Query("platform") platform: String
    ): Observable<BaseResult<AuthLoginCapabilitiesBean>>

    /**
     * clientType defaults to app here. Other endpoints in this interface use android or native as
     * their defaults, so the value differs by endpoint.
     */
    @GET("auth/pub/term/list")
    fun getAuthTermList(
        @Query("clientType") clientType: String = "app"
    ): Observable<BaseResult<List<AuthTermBean>>>

    @GET("auth/pub/register/setting")
    fun getRegisterSetting(): Observable<BaseResult<AuthRegisterSettingBean>>
    /**
     * The bind endpoints all take free-form maps and return an envelope with no typed payload. The
     * server decides success, and the caller reads it from the envelope.
     */
    @POST("user-center/bind/send-current-email-code")
    fun sendCurrentEmailCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/verify-current-email")
    fun verifyCurrentEmail(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/send-current-mobile-code")
    fun sendCurrentMobileCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/verify-current-mobile")
    fun verifyCurrentMobile(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/send-bind-email-code")
    fun sendBindEmailCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/send-bind-mobile-code")
    fun sendBindMobileCode(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/email")
    fun bindEmail(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @POST("user-center/bind/mobile")
    fun bindMobile(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    /**
     * The gate check is keyed by a feature name passed as a query string. The result comes back
     * typed as BindGateCheckBean.
     */
    @GET("user-center/bind/gate/check")
    fun checkBindGate(
        @Query("feature") feature: String
    ): Observable<BaseResult<BindGateCheckBean>>

    @POST("user-center/auth/send-email-code")
    fun sendEmailCode(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @POST("user-center/auth/send-mobile-code")
    fun sendMobileCode(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    /**
     * This and loginWithPasswordBody post to the same path. This one sends form-encoded mobile and
     * password fields, while the other sends a caller-built body map, so the server receives two
     * different content types.
     */
    @FormUrlEncoded
    @POST("user-center/auth/password-login")
    fun loginByPassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String
    ): Observable<BaseResult<LoginData>>

    @POST("user-center/auth/password-login")
    fun loginWithPasswordBody(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    /**
     * Registration returns LoginData, the same type as the login calls. Password reset returns no
     * typed payload.
     */
    @POST("user-center/auth/register-by-password")
    fun registerByPassword(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<LoginData>>

    @POST("user-center/auth/reset-password")
    fun resetPassword(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>
    /**
     * platform defaults to android.
     */
    @GET("auth/pub/oauth/social-platforms")
    fun getOauthSocialPlatforms(
        @Query("platform") platform: String = "android"
    ): Observable<BaseResult<List<AuthOauthSocialPlatformBean>>>

    /**
     * clientBase has no default, so every call must pass it. next defaults to "/". Only the QQ
     * start call also sends platform, which defaults to android.
     */
    @GET("user-center/auth/oauth/qq/start")
    fun getQQOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/",
        @Query("platform") platform: String = "android"
    ): Observable<BaseResult<Map<String, Any>>>

    /**
     * The three WeChat start calls share the same two query parameters and differ only in path.
     * Each returns an untyped map that the caller must read by key.
     */
    @GET("user-center/auth/oauth/wechat-app/start")
    fun getWeChatAppOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/auth/oauth/wechat-pc/start")
    fun getWeChatPCOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/auth/oauth/wechat-mp/start")
    fun getWeChatMPOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): Observable<BaseResult<Map<String, Any>>>

    /**
     * These social logins send caller-built maps and return LoginData like the other login paths.
     */
    @POST("user-center/auth/oauth/qq/login")
    fun loginWithQq(@Body body: Map<String, Any>): Observable<BaseResult<LoginData>>

    @POST("user-center/auth/oauth/wechat/login")
    fun loginWithWeChat(@Body body: Map<String, Any>): Observable<BaseResult<LoginData>>

    @POST("user-center/auth/logout")
    fun logout(): Observable<BaseResult<Any>>

    /**
     * This returns UserInfoBean, unlike getUserProfile, which reads UcUserProfileBean from the
     * user-center profile path.
     */
    @GET("user-center/token/verify")
    fun verifyToken(): Observable<BaseResult<UserInfoBean>>

    @GET("user-center/user/profile")
    fun getUserProfile(): Observable<BaseResult<UcUserProfileBean>>

    // Same endpoint as getUserProfile, read as bind status
    @GET("user-center/user/profile")
    fun getBindStatus(): Observable<BaseResult<BindStatusBean>>

    @GET("user-center/user/growth-tasks")
    fun getGrowthTasks(): Observable<BaseResult<GrowthTaskBean>>

    @GET("user-center/user/daily-tasks")
    fun getDailyTasks(): Observable<BaseResult<TaskBean>>

    /**
     * task_id is sent as an Int form field, which Retrofit writes as its decimal string. The claim
     * result type GrowthTaskCompleteBean is shared with claimTaskChest.
     */
    @FormUrlEncoded
    @POST("user-center/user/growth-tasks/claim")
    fun claimGrowthTask(
        @Field("task_id") taskId: Int
    ): Observable<BaseResult<GrowthTaskCompleteBean>>

    @GET("user-center/user/task-chests")
    fun getTaskChests(): Observable<BaseResult<TaskChestBean>>

    @FormUrlEncoded
    @POST("user-center/user/task-chests/claim")
    fun claimTaskChest(
        @Field("chest_id") chestId: Int
    ): Observable<BaseResult<GrowthTaskCompleteBean>>

    /**
     * The defaults give page 1 with 20 rows. type, start_time and end_time are dropped when null,
     * so the bare call applies no filter.
     */
    @GET("user-center/user/growth-log")
    fun getGrowthLog(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: Int? = null,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null
    ): Observable<BaseResult<GrowthLogBean>>

    /**
     * This uses the same path as getUserProfile but as a POST. The verb alone separates reading
     * the profile from updating it.
     */
    @POST("user-center/user/profile")
    fun updateUserProfile(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>
    @POST("user-center/user/change-password")
    fun changePassword(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    /**
     * The tickets and channel travel as query parameters on a GET. When all three are null the
     * request carries no query string.
     */
    @GET("user-center/user/account-deletion/code")
    fun sendAccountDeletionCode(
        @Query("geetest_ticket") geetestTicket: String? = null,
        @Query("verify_ticket") verifyTicket: String? = null,
        @Query("channel") channel: String? = null
    ): Observable<BaseResult<Any>>

    @FormUrlEncoded
    @POST("user-center/user/account-deletion/apply")
    fun applyAccountDeletion(
        @Field("code") code: String,
        @Field("remarks") remarks: String? = null
    ): Observable<BaseResult<Any>>

    @POST("user-center/user/account-deletion/cancel")
    fun cancelAccountDeletion(): Observable<BaseResult<Any>>

    /**
     * This returns the typed deletion status. applyAccountDeletion and cancelAccountDeletion
     * return only the envelope, so callers call this method to see the resulting state.
     */
    @GET("user-center/user/account-deletion/status")
    fun getAccountDeletionStatus(): Observable<BaseResult<AccountDeletionStatusBean>>

    @GET("user-center/user/messages/unread-count")
    fun ucUnreadMessageCount(
        @Query("platform") platform: String = "android"
    ): Observable<BaseResult<UcUnreadCountBean>>

    /**
     * The defaults give category all, platform android and the first 20 messages. The page-size
     * parameter is named pageSize here, whereas several invite and log endpoints use limit.
     */
    @GET("user-center/user/messages/inbox")
    fun ucMessagesInbox(
        @Query("category") category: String = "all",
        @Query("platform") platform: String = "android",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Observable<BaseResult<UcInboxPageBean>>

    @GET("user-center/user/messages/push-settings")
    fun getPushSettings(): Observable<BaseResult<PushSettingsData>>

    /**
     * The same PushSettingsData type is sent and returned, so a caller can take the saved settings
     * from the response instead of re-reading them.
     */
    @PUT("user-center/user/messages/push-settings")
    fun updatePushSettings(@Body body: PushSettingsData): Observable<BaseResult<PushSettingsData>>

    @POST("user-center/user/messages/read")
    fun markMessagesRead(@Body body: MarkMessagesReadBody): Observable<BaseResult<Any>>

    @POST("user-center/push/register-device")
    fun registerPushDevice(@Body body: PushRegisterDeviceBody): Observable<BaseResult<Any>>

    @GET("user-center/user/invite/stats")
    fun getInviteStats(): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/my-code")
    fun getInviteCode(): Observable<BaseResult<Map<String, Any>>>

    /**
     * This pages with page and limit, and the defaults fetch the first 20 entries.
     */
    @GET("user-center/user/invite/my-list")
    fun inviteMyList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/my-status")
    fun getInviteStatus(): Observable<BaseResult<Map<String, Any>>>

    @POST("user-center/invite/install/resolve")
    fun resolveInviteInstall(@Body body: Map<String, Any>): Observable<BaseResult<Map<String, Any>>>

    @POST("user-center/user/invite/regenerate-code")
    fun regenerateInviteCode(): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/regenerate-config")
    fun regenerateInviteConfig(): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/my-invite-flags")
    fun getInviteFlags(): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/invite/invitee-reward-config")
    fun getInviteeRewardConfig(): Observable<BaseResult<Map<String, Any>>>

    /**
     * The defaults give the total ranking, first page, 50 entries.
     */
    @GET("user-center/user/invite/ranking")
    fun inviteRanking(
        @Query("type") type: String = "total",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): Observable<BaseResult<Map<String, Any>>>

    /**
     * The three daily-task log calls take caller-built maps and return only the envelope.
     */
    @POST("user-center/user/daily-task/share-log")
    fun logDailyTaskShare(@Body body: Map<String, Any>): Observable<BaseResult<Any>>


    @POST("user-center/user/daily-task/search-log")
    fun logDailyTaskSearch(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @POST("user-center/user/daily-task/rating-log")
    fun logDailyTaskRating(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @GET("user-center/user/want-see/config")
    fun getWantSeeConfig(): Observable<BaseResult<List<RequestMovieConfigBean>>>

    @POST("user-center/user/want-see")
    fun addWantSee(@Body body: Map<String, Any>): Observable<BaseResult<Map<String, Any>>>

    /**
     * The defaults fetch page 1 with 50 items, wrapped in the generic Page type.
     */
    @GET("user-center/user/want-see")
    fun getMyWantSee(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50
    ): Observable<BaseResult<Page<WantSeeMyItem>>>

    /**
     * bg_id is an Int form field.
     */
    @FormUrlEncoded
    @POST("user-center/user/background/set")
    fun setBackground(@Field("bg_id") bgId: Int): Observable<BaseResult<SetBackgroundBean>>


    /**
     * Text messages go as a form field, and images go through sendCustomerServiceImage as
     * multipart. Both return SendMessageResultBean.
     */
    @FormUrlEncoded
    @POST("user-center/user/cs/chat/send")
    fun sendCustomerServiceMessage(
        @Field("content") content: String
    ): Observable<BaseResult<CustomerServiceBean.SendMessageResultBean>>

    /**
     * The defaults give page 1 of 20 entries, using the limit naming.
     */
    @GET("user-center/user/cs/chat/history")
    fun getCustomerServiceChatHistory(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): Observable<BaseResult<CustomerServiceBean.ChatHistoryBean>>

    @POST("user-center/user/cs/chat/mark-read")
    fun markCustomerServiceRead(): Observable<BaseResult<Any>>

    @GET("user-center/user/backgrounds")
    fun getUserBackgrounds(): Observable<BaseResult<UserBackgroundBean>>

    @POST("user-center/user/pay/coin-exchange")
    fun exchangeCoins(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @GET("content/ai/capabilities")
    fun getAiCapabilities(): Observable<BaseResult<AiCapabilities>>

    /**
     * page and pageSize have no defaults, so every caller must pass both.
     */
    @GET("content/ai/conversations")
    fun getAiConversationPage(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<AiConversationPage>>

    /**
     * Conversations are created and renamed with String-to-String maps. Each conversation is then
     * addressed by its id in the path.
     */
    @POST("content/ai/conversations")
    fun createAiConversation(@Body body: Map<String, String>): Observable<BaseResult<AiConversationBean>>

    /**
     * Retrofit URL-encodes the id value before putting it into the {id} segment.
     */
    @GET("content/ai/conversations/{id}")
    fun getAiConversation(@Path("id") id: String): Observable<BaseResult<AiConversationBean>>

    @POST("content/ai/conversations/{id}/title")
    fun updateAiConversationTitle(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): Observable<BaseResult<Any>>

    @GET("content/ai/conversations/{id}/messages")
    fun getAiConversationMessages(
        @Path("id") id: String
    ): Observable<BaseResult<List<AiConversationMessageBean>>>

    /**
     * Sending a message returns AiConversationSendResult, while getAiConversationMessages returns
     * the full list. The two are separate calls.
     */
    @POST("content/ai/conversations/{id}/messages")
    fun sendAiMessage(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): Observable<BaseResult<AiConversationSendResult>>

    @DELETE("content/ai/conversations/{id}")
    fun deleteAiConversation(@Path("id") id: String): Observable<BaseResult<Any>>

    /**
     * This returns AiTaskBean, the same type that requestSearchAssist returns.
     */
    @GET("content/ai/tasks/{id}")
    fun getAiTask(@Path("id") id: String): Observable<BaseResult<AiTaskBean>>

    @POST("content/search/assist")
    fun requestSearchAssist(
        @Body body: Map<String, String>
    ): Observable<BaseResult<AiTaskBean>>

    @POST("content/search/feedback")
    fun submitSearchFeedback(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    /**
     * The Kotlin parameter vodId is sent as query id. type is required, and nid, sid and deviceId
     * are dropped when null.
     */
    @GET("content/movie/check-try-see")
    fun checkVodTrySee(
        @Query("id") vodId: String,
        @Query("type") type: String,
        @Query("nid") nid: String? = null,
        @Query("sid") sid: String? = null,
        @Query("deviceId") deviceId: String? = null
    ): Observable<BaseResult<CheckVodTrySeeBean>>

    /**
     * The content id goes into the path, while sid, nid and deviceId are optional form fields. Any
     * that are null are left out of the form.
     */
    @FormUrlEncoded
    @POST("content/movie/{id}/buy-ppv")
    fun buyMoviePpvGo(
        @Path("id") vodId: String,
        @Field("sid") sid: String? = null,
        @Field("nid") nid: String? = null,
        @Field("deviceId") deviceId: String? = null
    ): Observable<BaseResult<Any>>


    /**
     * bizType defaults to vip, so the bare call lists only orders of that type, 20 per page.
     */
    @GET("user-center/user/pay/order/list")
    fun ucPayOrderList(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("bizType") bizType: String = "vip"
    ): Observable<BaseResult<UcPayOrderListBean>>

    /**
     * orderNo is required and sent as a query parameter.
     */
    @GET("user-center/user/pay/order/status")
    fun getPayOrderStatus(
        @Query("orderNo") orderNo: String
    ): Observable<BaseResult<UcPayOrderStatusRespBean>>

    @GET("user-center/user/pay/storefront")
    fun getPayStorefront(): Observable<BaseResult<UcPayStorefrontBean>>

    /**
     * Redeeming a card key and creating an order both take caller-built maps but return different
     * typed results.
     */
    @POST("user-center/user/pay/card-key/redeem")
    fun redeemCardKey(@Body body: Map<String, Any>): Observable<BaseResult<CardBuyBean>>

    @POST("user-center/user/pay/order/create")
    fun createPayOrder(@Body body: Map<String, Any>): Observable<BaseResult<UcPayCreateOrderRespBean>>

    /**
     * This has the same paging and filter shape as getGrowthLog but reads the coin log: page 1,
     * limit 20, and optional filters dropped when null.
     */
    @GET("user-center/user/pay/coin-log")
    fun getPointsLog(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: Int? = null,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null
    ): Observable<BaseResult<PointsLogBean>>

    @GET("user-center/user/purchase-movies")
    fun getPurchaseMovies(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): Observable<BaseResult<PurchaseMovieListBean>>

    @GET("user-center/device/list")
    fun getDeviceList(): Observable<BaseResult<List<UserDeviceItemBean>>>

    @GET("user-center/device/limit")
    fun getDeviceLimit(): Observable<BaseResult<DeviceLimitBean>>

    @GET("user-center/device/setting")
    fun getDeviceSetting(): Observable<BaseResult<DeviceSysConfigBean>>

    /**
     * One path carries three verbs: GET reads the favourite status, DELETE removes the favourite
     * and POST adds it.
     */
    @GET("content/movie/{id}/favorite")
    fun getMovieFavoriteStatus(@Path("id") id: Int): Observable<BaseResult<MovieFavoriteStatusData>>

    @DELETE("content/movie/{id}/favorite")
    fun removeMovieFavorite(@Path("id") id: Int): Observable<BaseResult<Any>>

    /**
     * The body defaults to an empty map, so callers can leave it out and an empty map is still
     * serialised as the request body.
     */
    @POST("content/movie/{id}/favorite")
    fun goAddFavorite(
        @Path("id") id: Int,
        @Body body: Map<String, Any> = emptyMap()
    ): Observable<BaseResult<Any>>


    /**
     * This shares its path and result type with getPlayProgressList but takes page and pageSize as
     * Strings. Both forms produce the same query text for the same numbers.
     */
    @GET("user-center/user/play-progress")
    fun getPlayProgressPage(
        @Query("page") page: String,
        @Query("pageSize") pageSize: String
    ): Observable<BaseResult<Page<UcPlayProgressItemBean>>>

    /**
     * The push, analytics and geo-location client configs are each fetched with a parameterless
     * GET.
     */
    @GET("service/jpush/client-config")
    fun getJPushClientConfig(): Observable<BaseResult<JPushClientConfigBean>>

    @GET("service/umeng/client-config")
    fun getUmengClientConfig(): Observable<BaseResult<UMengClientConfigBean>>

    @GET("service/geo-location/public")
    fun getGeoLocationPublicConfig(): Observable<BaseResult<GeoLocationPublicConfigBean>>

    /**
     * The defaults give page 1 of 20. keyword, typeCategoryId and categoryId are dropped when
     * null, so the bare call lists with no filters.
     */
    @GET("content/movie/list")
    fun goMovieList(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("keyword") keyword: String? = null,
        @Query("typeCategoryId") typeCategoryId: Int? = null,
        @Query("categoryId") categoryId: Int? = null
    ): Observable<BaseResult<Page<VodBean>>>

    /**
     * platform defaults to app. Passing null explicitly drops it from the query, which a non-null
     * String parameter would not allow.
     */
    @GET("content/search")
    fun goSearch(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("platform") platform: String? = "app"
    ): Observable<BaseResult<Page<VodBean>>>

    /**
     * goMovieDetail, getVideoDetail and getVideoDetailForSource all hit the same detail path. They
     * differ in which optional parameters they can add.
     */
    @GET("content/movie/detail")
    fun goMovieDetail(
        @Query("id") id: Int,
        @Query("platform") platform: String? = "app"
    ): Observable<BaseResult<VodBean>>

    /**
     * When refreshAt is non-null it is sent as _t. A different value makes a different URL, so no
     * cache keyed on URL can reuse an earlier response. When it is null the parameter is left out.
     */
    @GET("content/movie/detail")
    fun getVideoDetail(
        @Query("id") vod_id: Int,
        @Query("platform") platform: String = "app",
        @Query("_t") refreshAt: Long? = null
    ): Observable<BaseResult<VodBean>>

    /**
     * sourceId is required here and is the only difference from getVideoDetail.
     */
    @GET("content/movie/detail")
    fun getVideoDetailForSource(
        @Query("id") vod_id: Int,
        @Query("platform") platform: String = "app",
        @Query("sourceId") sourceId: Int,
        @Query("_t") refreshAt: Long? = null
    ): Observable<BaseResult<VodBean>>

    @GET("content/person/profile")
    fun getPersonProfile(@Query("id") personId: Int): Observable<BaseResult<PersonProfileBean>>

    @GET("content/movie/favorites")
    fun goFavorites(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Observable<BaseResult<Page<VodBean>>>

    /**
     * The list methods that return PageResult<VodBean> read the response through a different
     * envelope from the ones returning BaseResult<Page<VodBean>>, even on this same list path.
     * Swapping a method's return type changes how its response is decoded.
     */
    @GET("content/movie/list")
    fun listMoviesByYear(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("year") year: String
    ): Observable<PageResult<VodBean>>

    /**
     * Every parameter is non-null and has no default, so all five are always sent. page and
     * pageSize are Strings here, while most other list methods use Int.
     */
    @GET("content/movie/list")
    fun listMoviesBySort(
        @Query("sort") sort: String,
        @Query("typeCategoryId") typeCategoryId: String,
        @Query("page") page: String,
        @Query("pageSize") pageSize: String,
        @Query("categoryId") categoryId: Int
    ): Observable<PageResult<VodBean>>

    /**
     * The Kotlin names type and limit are sent as typeCategoryId and pageSize. The annotation
     * value, not the parameter name, decides the query key.
     */
    @GET("content/movie/list")
    fun listMoviesByCategory(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") categorySlug: String
    ): Observable<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByArea(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("area") area: String
    ): Observable<PageResult<VodBean>>

    /**
     * ids is sent as one string, so a caller with several ids must join them before the call.
     */
    @GET("content/movie/list")
    fun listMoviesByIds(@Query("ids") ids: String): Observable<PageResult<VodBean>>

    /**
     * The nullable filters are left out when null. A caller can therefore pass only the filters it
     * has, while typeCategoryId, page and pageSize are always sent.
     */
    @GET("content/movie/list")
    fun listMoviesFiltered(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("categorySlug") categorySlug: String?,
        @Query("categoryId") categoryId: Int?,
        @Query("keyword") keyword: String?,
        @Query("region") region: String?,
        @Query("year") year: String?,
        @Query("sort") sort: String?
    ): Observable<BaseResult<Page<VodBean>>>

    /**
     * All ten parameters are non-null, so each is always sent. An empty string still produces the
     * key with an empty value, for example year= rather than no year parameter.
     */
    @GET("content/movie/list")
    fun listMoviesByFilters(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("categorySlug") categorySlug: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String,
        @Query("year") year: String,
        @Query("region") region: String,
        @Query("tagIds") tagIds: String,
        @Query("lang") lang: String,
        @Query("accessType") accessType: String
    ): Observable<PageResult<VodBean>>

    /**
     * wd is sent as keyword, and the category type is a String here although most variants take an
     * Int.
     */
    @GET("content/movie/list")
    fun listMoviesByKeyword(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("typeCategoryId") type: String
    ): Observable<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByCategoryPaged(
        @Query("typeCategoryId") typeCategoryId: String,
        @Query("page") page: String,
        @Query("pageSize") pageSize: String,
        @Query("sort") sort: String,
        @Query("categoryId") categoryId: Int
    ): Observable<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByCategoryPagedBase(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("categorySlug") categorySlug: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<Page<VodBean>>>

    /**
     * This filters by actor through the generic keyword parameter. listMoviesByActorAndType, by
     * contrast, sends a dedicated actor parameter together with type and limit.
     */
    @GET("content/movie/list")
    fun listMoviesByActor(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<Page<VodBean>>>

    @GET("content/movie/list")
    fun listMoviesByActorAndType(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("actor") actor: String
    ): Observable<PageResult<VodBean>>

    /**
     * isRecommend is an Int, so the caller chooses the numeric flag. Every parameter, including
     * year and region, is always sent.
     */
    @GET("content/movie/list")
    fun listMoviesByRecommend(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") categorySlug: String,
        @Query("sort") sort: String,
        @Query("isRecommend") isRecommend: Int,
        @Query("year") year: String,
        @Query("region") region: String
    ): Observable<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByCategorySorted(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") categorySlug: String,
        @Query("sort") sort: String
    ): Observable<PageResult<VodBean>>

    /**
     * These content/search variants differ only in whether typeCategoryId and searchSessionId are
     * included. All of their parameters are required and always sent.
     */
    @GET("content/search")
    fun searchMoviesWithSession(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String,
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("sort") sort: String,
        @Query("searchSessionId") searchSessionId: String,
        @Query("matchMode") matchMode: String
    ): Observable<PageResult<VodBean>>

    @GET("content/search")
    fun searchMoviesBySort(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String,
        @Query("sort") sort: String,
        @Query("searchSessionId") searchSessionId: String,
        @Query("matchMode") matchMode: String
    ): Observable<PageResult<VodBean>>

    @GET("content/search")
    fun searchMoviesByMatchMode(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("typeCategoryId") type: Int,
        @Query("sort") sort: String,
        @Query("matchMode") matchMode: String
    ): Observable<PageResult<VodBean>>

    @GET("content/search")
    fun searchMoviesByMatchModeSort(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("sort") sort: String,
        @Query("matchMode") matchMode: String
    ): Observable<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByTypeAndCategory(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("categoryId") categoryId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String
    ): Observable<PageResult<VodBean>>

    /**
     * Both the path id and the score are Strings. The score travels as a form field and the result
     * comes back as GetScoreBean.
     */
    @FormUrlEncoded
    @POST("content/movie/{id}/rating")
    fun rateMovie(
        @Path("id") vodId: String,
        @Field("score") score: String
    ): Observable<BaseResult<GetScoreBean>>

    /**
     * type is a required Int. deviceName and platform are dropped from the query when null.
     */
    @GET("user-center/qr-login/generate")
    fun qrGenerate(
        @Query("type") type: Int,
        @Query("device_name") deviceName: String? = null,
        @Query("platform") platform: String? = null
    ): Observable<BaseResult<QRGenerateResp>>

    @GET("user-center/qr-login/check-status")
    fun checkQrLoginStatus(@Query("id") id: String): Observable<BaseResult<QRCheckStatusResp>>

    @GET("user-center/qr-login/scan")
    fun scanQrLogin(@Query("id") id: String): Observable<BaseResult<QRScanResp>>

    @FormUrlEncoded
    @POST("user-center/qr-login/cancel")
    fun cancelQrLogin(
        @Field("qrcode_id") qrcodeId: String
    ): Observable<BaseResult<Any>>

    /**
     * The OAuth bind status is typed, while binding and unbinding take caller-built maps.
     */
    @GET("user-center/bind/oauth/status")
    fun getOauthBindStatus(): Observable<BaseResult<OAuthBindStatusBean>>

    @POST("user-center/bind/oauth")
    fun bindOauth(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @POST("user-center/bind/oauth/unbind")
    fun unbindOauth(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @GET("user-center/auth/oauth/wechat-app/setting")
    fun getWeChatAppSetting(): Observable<BaseResult<Map<String, Any>>>

    /**
     * The Kotlin parameter limit is sent as pageSize, and sort defaults to latest.
     */
    @GET("content/movie/{id}/comments")
    fun getCommentList(
        @Path("id") rid: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("sort") sort: String = "latest"
    ): Observable<BaseResult<Page<CommentBean>>>

    /**
     * Comments can be posted to this one path either as a free-form map here or as the typed
     * MovieCommentCreateBody below. Both return MovieCommentPostData.
     */
    @POST("content/movie/{id}/comments")
    fun postMovieCommentMap(
        @Path("id") rid: Int,
        @Body body: Map<String, Any>
    ): Observable<BaseResult<MovieCommentPostData>>

    @POST("content/movie/{id}/comments")
    fun postMovieComment(
        @Path("id") rid: Int,
        @Body body: MovieCommentCreateBody
    ): Observable<BaseResult<MovieCommentPostData>>

    @DELETE("content/comment/{id}")
    fun deleteComment(@Path("id") commentId: Int): Observable<BaseResult<Any>>

    /**
     * targetType defaults to comment.
     */
    @GET("content/report/types")
    fun getCommentReportTypes(@Query(value = "targetType") targetType: String = "comment"): Observable<BaseResult<List<CommentReportTypeDto>>>

    @POST("content/comment/{id}/report")
    fun reportComment(
        @Path("id") commentId: Int,
        @Body body: CommentReportBody
    ): Observable<BaseResult<Any>>

    @POST("content/comment/{id}/reaction")
    fun reactToComment(
        @Path("id") commentId: Int,
        @Body body: CommentReactionBody
    ): Observable<BaseResult<Any>>

    @GET("content/community-groups")
    fun getCommunityGroups(): Observable<BaseResult<List<CommunityGroupBean>>>

    /**
     * Feedback submission returns an untyped map, while its types and history are read as typed
     * lists and pages.
     */
    @POST("user-center/user/feedback")
    fun submitFeedback(
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Map<String, Any>>>

    @GET("user-center/user/feedback/types")
    fun getFeedbackTypes(): Observable<BaseResult<List<NewFeedback.FeedbackType>>>

    @GET("user-center/user/feedback")
    fun getMyFeedback(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Observable<BaseResult<Page<NewFeedback.Item>>>

    /**
     * The FAQ search sends its keyword as a form field on a POST. The plain FAQ list is a
     * parameterless GET, and both return FaqListBean.
     */
    @FormUrlEncoded
    @POST("user-center/user/cs/faqs/search")
    fun searchCustomerServiceFaqs(
        @Field("keyword") keyword: String
    ): Observable<BaseResult<CustomerServiceBean.FaqListBean>>

    @GET("user-center/user/cs/faqs")
    fun getCustomerServiceFaqs(): Observable<BaseResult<CustomerServiceBean.FaqListBean>>

    @GET("user-center/user/cs/chat/unread-count")
    fun getCustomerServiceUnreadCount(): Observable<BaseResult<CustomerServiceBean.UnreadCountBean>>

    /**
     * The single multipart part must be built by the caller, including its form name and file
     * name, because the annotation gives no part name.
     */
    @Multipart
    @POST("user-center/user/cs/chat/send-image")
    fun sendCustomerServiceImage(
        @Part file: MultipartBody.Part
    ): Observable<BaseResult<CustomerServiceBean.SendMessageResultBean>>

    @DELETE("content/topic/{id}/favorite")
    fun removeTopicFavorite(@Path("id") id: Int): Observable<BaseResult<Any>>

    @GET("content/topic/{id}/favorite")
    fun getTopicFavoriteStatus(@Path("id") id: Int): Observable<BaseResult<MovieFavoriteStatusData>>

    /**
     * Topic favourites mirror the movie favourite calls on the content/topic path, including the
     * empty-map default body on add.
     */
    @POST("content/topic/{id}/favorite")
    fun goAddTopicFavorite(
        @Path("id") id: Int,
        @Body body: Map<String, Any> = emptyMap()
    ): Observable<BaseResult<Any>>

    /**
     * The topic id is a Long here, unlike the Int ids of the topic favourite calls. page and
     * pageSize default to 1 and 50.
     */
    @GET("content/topic/{id}/detail")
    fun goTopicDetail(
        @Path("id") topicId: Long,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50
    ): Observable<BaseResult<TopicDetailGoData>>

    @Multipart
    @POST("user-center/user/avatar/upload")
    fun uploadAvatar(@Part file: MultipartBody.Part): Observable<BaseResult<UcAvatarUploadBean>>

    @GET("content/topic/favorites")
    fun getTopicFavorites(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<Page<TopicFavoriteItemBean>>>

    /**
     * Play start and play progress are keyed by a Long content id in the path. The rest of the
     * payload comes from a caller-built map.
     */
    @POST("content/movie/{id}/play/start")
    fun startMoviePlay(
        @Path("id") contentId: Long,
        @Body body: Map<String, Any>
    ): Observable<BaseResult<MoviePlayStartData>>


    @POST("content/movie/{id}/play/progress")
    fun reportMoviePlayProgress(
        @Path("id") contentId: Long,
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>

    @GET("user-center/user/play-progress")
    fun getPlayProgressList(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<Page<UcPlayProgressItemBean>>>

    @PUT("user-center/user/play-progress")
    fun updatePlayProgress(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    @HTTP(method = "DELETE", path = "user-center/user/play-progress", hasBody = true)
    fun deletePlayProgress(@Body body: Map<String, Any>): Observable<BaseResult<Any>>

    /**
     * Purchase and check take the same request type and return the same ContentAccessCheckResult,
     * so a caller can handle both results the same way.
     */
    @POST("content/access/coin-purchase")
    fun purchaseWithCoins(@Body body: ContentAccessTargetRequest): Observable<BaseResult<ContentAccessCheckResult>>

    @POST("content/access/check")
    fun checkAccess(@Body body: ContentAccessTargetRequest): Observable<BaseResult<ContentAccessCheckResult>>

    @GET("discovery/rank-boards")
    fun getRankBoards(): Observable<BaseResult<List<RankBoardBean>>>

    /**
     * categoryId has no default even though it is nullable, so callers must pass null explicitly.
     * Retrofit then leaves it out of the query.
     */
    @GET("discovery/rank-boards/{id}")
    fun getRankBoardDetail(
        @Path("id") id: Long,
        @Query("categoryId") categoryId: Long?
    ): Observable<BaseResult<RankBoardDetailBean>>

    @GET("discovery/rank-board-categories")
    fun getRankBoardCategories(): Observable<BaseResult<List<RankBoardCategoryBean>>>

    /**
     * The device key travels as the X-Device-Key header, not as a query parameter, and it is
     * non-null, so it is always sent. categoryId is dropped when null, and sessionId and limit are
     * always in the query.
     */
    @GET("short-drama/feed")
    fun getShortDramaFeed(
        @Query("limit") limit: Int,
        @Query("sessionId") sessionId: String,
        @Header("X-Device-Key") deviceKey: String,
        @Query("categoryId") categoryId: Long?
    ): Observable<BaseResult<ShortDramaFeedBean>>

    @GET("short-drama/{id}")
    fun getShortDramaDetail(
        @Path("id") contentId: Long
    ): Observable<BaseResult<ShortDramaDetailBean>>

    /**
     * Both ids fill separate path segments, and the response carries no typed payload.
     */
    @POST("short-drama/{id}/episodes/{episodeId}/unlock")
    fun unlockShortDramaEpisode(
        @Path("id") contentId: Long,
        @Path("episodeId") episodeId: Long
    ): Observable<BaseResult<Any>>

    /**
     * The same device-key header as getShortDramaFeed goes on event reports, and the event payload
     * is a caller-built map.
     */
    @POST("short-drama/feed/events")
    fun reportShortDramaFeedEvents(
        @Header("X-Device-Key") deviceKey: String,
        @Body body: Map<String, Any>
    ): Observable<BaseResult<Any>>
}
