/*
 * Collects the request paths, path templates and a few plain string keys used by other code, all
 * as public static final String constants with no methods or mutable state. Most paths come in
 * pairs that differ only by a leading slash, such as "user-center/user/profile" and
 * "/user-center/user/profile", and those values are not equal as strings. Segments written in
 * braces, such as {id}, are literal text that a caller has to replace before the path names a
 * single resource. Many constants under different names hold the same value, and some of them are
 * marked @Deprecated.
 */
package app.endpoints;

/**
 * Every member is a compile-time constant String, so javac copies each value into the classes that
 * read it; after editing a value here, each class that uses it must be recompiled, or it keeps
 * sending the old path. The final modifier only prevents subclassing.
 */
public final class ApiEndpoints {
  /**
   * Paths under "auth/pub/" cover login, register, term and one-click settings. This one has no
   * leading slash, unlike its neighbour termListLeading, so the two forms must not be mixed when
   * comparing or concatenating paths.
   */
  public static final String oauthSocialPlatforms =
      "auth/pub/oauth/social-platforms";
  /**
   * Differs from jpushServiceConfig only by the leading slash, so
   * jpushClientConfig.equals(jpushServiceConfig) is false. umengClientConfig and
   * umengServiceConfig form the same kind of pair.
   */
  public static final String jpushClientConfig = "/service/jpush/client-config";
  /**
   * Not a path: an underscore-separated key with no slash. feedbackReplyKey, feedbackResultKey and
   * wantSeeReplyKey below follow the same style, so a prefix or slash check over every constant in
   * this class would also see these keys.
   */
  public static final String wantSeeResultKey = "want_see_result";
  public static final String rankBoardCategories =
      "discovery/rank-board-categories";
  public static final String weeklySignInPath =
      "user-center/user/weekly-sign/sign";
  /**
   * Belongs to the "service/captcha/geetest3" family. captchaGeetest3RegisterLeading2 has the same
   * text with a leading slash, while captchaGeetest3RegisterAlt points at "app-geetest3", which is
   * a different path and not a formatting variant.
   */
  public static final String geetest3Register = "service/captcha/geetest3/register";
  /**
   * Template with one {id} segment: replacing it with 42 gives "content/movie/42/favorite".
   * movieFavorite2 and movieFavorite3 hold the identical template, so any change to this path has
   * to be repeated in all three constants.
   */
  public static final String movieFavoriteToggle = "content/movie/{id}/favorite";
  public static final String oneclickSetting = "auth/pub/oneclick/setting";
  public static final String umengClientConfig = "/service/umeng/client-config";
  /**
   * Along with feedbackPathOlder, feedbackPathOldest, feedbackPathLegacy and
   * feedbackDeprecatedLeading, this holds exactly the same text as the non-deprecated
   * feedbackLeading. Equal string literals are interned, so even == between them is true. Only
   * references through the deprecated names produce a compiler warning; the request path is the
   * same.
   */
  @Deprecated
  public static final String feedbackPathOld = "/user-center/user/feedback";
  public static final String rankBoardDetail = "discovery/rank-boards/{id}";
  /**
   * weeklySignClaim and weeklySignClaimLeading, like weeklySignInPath and weeklySignSignLeading,
   * are slashless and leading-slash spellings of one path. weeklySignInfo completes the
   * weekly-sign group.
   */
  public static final String weeklySignClaim =
      "user-center/user/weekly-sign/claim";
  public static final String geetest3Verify = "service/captcha/geetest3/verify";
  /**
   * Template path. The same {id} token appears across content, short-drama, ai and watch-party
   * paths, so substitution has to match the literal braces in each template.
   */
  public static final String topicMovies = "content/topic/{id}/movies";
  public static final String termList = "auth/pub/term/list";
  public static final String jpushServiceConfig =
      "service/jpush/client-config";
  @Deprecated
  public static final String feedbackPathOlder = "/user-center/user/feedback";
  public static final String movieList = "content/movie/list";
  public static final String weeklySignSignLeading =
      "/user-center/user/weekly-sign/sign";
  public static final String captchaPublicConfig =
      "service/captcha/public-config";
  /**
   * topicFavoriteAlt and topicFavoriteSecond hold this same template. topicFavoriteLeading
   * ("/content/topic/favorite") and topicFavoritesLeading ("/content/topic/favorites") have no
   * {id} segment and differ from it by more than a slash.
   */
  public static final String topicFavorite = "content/topic/{id}/favorite";
  public static final String qqSetting = "user-center/auth/oauth/qq/setting";
  public static final String umengServiceConfig =
      "service/umeng/client-config";
  @Deprecated
  public static final String feedbackPathOldest = "/user-center/user/feedback";
  public static final String movieDetail = "content/movie/detail";
  public static final String weeklySignClaimLeading =
      "/user-center/user/weekly-sign/claim";
  /**
   * Pairs with tencentCaptchaVerifyAlt, which lacks the leading slash. aliyunCaptchaVerifyLeading
   * and aliyunCaptchaVerify follow the same pattern for another captcha path.
   */
  public static final String tencentCaptchaVerify =
      "/service/captcha/app-tencent/verify";
  public static final String topicFavoriteAlt =
      "content/topic/{id}/favorite";
  public static final String qqStart = "user-center/auth/oauth/qq/start";
  public static final String geoLocationPublic =
      "/service/geo-location/public";
  @Deprecated
  public static final String feedbackPathLegacy = "/user-center/user/feedback";
  public static final String moviePlayStart = "content/movie/{id}/play/start";
  /**
   * The account-deletion group (status, code, apply, cancel) defines each path twice, once with
   * and once without the leading slash. Editing one spelling leaves the other unchanged.
   */
  public static final String accountDeletionStatusLeading =
      "/user-center/user/account-deletion/status";
  public static final String aliyunCaptchaVerifyLeading =
      "/service/captcha/aliyun/verify";
  public static final String topicFavoriteSecond =
      "content/topic/{id}/favorite";
  public static final String wechatPcSetting =
      "user-center/auth/oauth/wechat-pc/setting";
  /**
   * Same text as geoLocationPublic without the leading slash. Both names remain, so each has to be
   * updated separately if the path moves.
   */
  public static final String geoLocationPublicAlt =
      "service/geo-location/public";
  public static final String movieRating = "content/movie/{id}/rating";
  public static final String playResolve = "content/play/resolve";
  public static final String accountDeletionStatus =
      "user-center/user/account-deletion/status";
  public static final String tencentCaptchaVerifyAlt =
      "service/captcha/app-tencent/verify";
  /**
   * Short-drama paths start with their own top-level segment, "short-drama", and not with
   * "content". A prefix check against "content/" therefore never matches them.
   */
  public static final String shortDramaFeed = "short-drama/feed";
  public static final String wechatPcStart =
      "user-center/auth/oauth/wechat-pc/start";
  public static final String userProfileLeading =
      "/user-center/user/profile";
  public static final String movieCheckTrySee =
      "content/movie/check-try-see";
  public static final String accessCheck = "content/access/check";
  public static final String accountDeletionCodeLeading =
      "/user-center/user/account-deletion/code";
  public static final String baseCaptcha = "base/captcha";
  public static final String shortDramaFeedEvents = "short-drama/feed/events";
  public static final String wechatAppSetting =
      "user-center/auth/oauth/wechat-app/setting";
  public static final String userProfile = "user-center/user/profile";
  public static final String moviePpvBuy = "content/movie/{id}/buy-ppv";
  public static final String coinPurchase = "content/access/coin-purchase";
  public static final String accountDeletionCode =
      "user-center/user/account-deletion/code";
  public static final String aliyunCaptchaVerify =
      "service/captcha/aliyun/verify";
  public static final String shortDramaDetail = "short-drama/{id}";
  public static final String wechatAppStart =
      "user-center/auth/oauth/wechat-app/start";
  public static final String playProgressUser =
      "user-center/user/play-progress";
  /**
   * Ends in a slash, so appending an id gives a full path: "/content/movie/" + "7" yields
   * "/content/movie/7". A startsWith check against this value matches "/content/movie/list" but
   * not "/content/movie" itself, which is the value of movieLeading.
   */
  public static final String moviePathPrefix = "/content/movie/";
  public static final String rewardedPrepare =
      "content/access/rewarded/prepare";
  public static final String accountDeletionApplyLeading =
      "/user-center/user/account-deletion/apply";
  public static final String qrLoginGenerateLeading =
      "/user-center/qr-login/generate";
  /**
   * Has two placeholders, {id} and {episodeId}, and both must be replaced. With 5 and 12 the
   * result is "short-drama/5/episodes/12/unlock".
   */
  public static final String shortDramaUnlock =
      "short-drama/{id}/episodes/{episodeId}/unlock";
  public static final String wechatMpSetting =
      "user-center/auth/oauth/wechat-mp/setting";
  public static final String playProgressLeading =
      "/user-center/user/play-progress";
  public static final String versionCheckLeading =
      "/platform/app/version-check";
  public static final String rewardedComplete =
      "content/access/rewarded/complete";
  public static final String accountDeletionApply =
      "user-center/user/account-deletion/apply";
  public static final String qrLoginGenerate =
      "user-center/qr-login/generate";
  /**
   * The AI group mixes fixed paths (capabilities, conversations) with templates keyed by {id} for
   * tasks, single conversations, their messages and their title. Only the templates need
   * substitution.
   */
  public static final String aiCapabilities = "content/ai/capabilities";
  public static final String wechatMpStart =
      "user-center/auth/oauth/wechat-mp/start";
  public static final String unreadMessageCount =
      "user-center/user/messages/unread-count";
  public static final String versionCheck = "platform/app/version-check";
  public static final String adPlacementConfig =
      "operation/ad-placement/client-config";
  public static final String accountDeletionCancelLeading =
      "/user-center/user/account-deletion/cancel";
  public static final String qrLoginStatusLeading =
      "/user-center/qr-login/check-status";
  public static final String searchAssist = "content/search/assist";
  public static final String qqLogin = "user-center/auth/oauth/qq/login";
  public static final String unreadMessageCountLeading =
      "/user-center/user/messages/unread-count";
  public static final String appBootstrap = "platform/app/bootstrap";
  public static final String adPlacementEvents =
      "operation/ad-placement/events";
  public static final String accountDeletionCancel =
      "user-center/user/account-deletion/cancel";
  public static final String qrLoginStatus =
      "user-center/qr-login/check-status";
  public static final String searchFeedback = "content/search/feedback";
  public static final String wechatLogin =
      "user-center/auth/oauth/wechat/login";
  public static final String avatarUpload = "user-center/user/avatar/upload";
  /**
   * Pay paths under "user-center/user/pay/" (storefront, order create, status, list, coin log,
   * card-key redeem, coin exchange) each come as a slashed and a slashless constant.
   */
  public static final String payStorefrontLeading =
      "/user-center/user/pay/storefront";
  public static final String personProfile = "content/person/profile";
  public static final String faqsLeading = "/user-center/user/cs/faqs";
  public static final String qrLoginScanLeading =
      "/user-center/qr-login/scan";
  public static final String aiTask = "content/ai/tasks/{id}";
  public static final String bindGateCheck = "user-center/bind/gate/check";
  public static final String avatarUploadLeading =
      "/user-center/user/avatar/upload";
  public static final String payStorefront =
      "user-center/user/pay/storefront";
  public static final String search = "content/search";
  public static final String faqs = "user-center/user/cs/faqs";
  public static final String qrLoginScan = "user-center/qr-login/scan";
  public static final String aiConversations = "content/ai/conversations";
  public static final String bindOauthStatus = "user-center/bind/oauth/status";
  public static final String growthLog = "user-center/user/growth-log";
  public static final String orderCreateLeading =
      "/user-center/user/pay/order/create";
  public static final String movieFavorites = "content/movie/favorites";
  public static final String faqsSearchLeading =
      "/user-center/user/cs/faqs/search";
  public static final String qrLoginConfirmLeading =
      "/user-center/qr-login/confirm";
  /**
   * The {id} here fills the same position as in aiConversationMessages and aiConversationTitle.
   * One conversation id therefore fills all three templates.
   */
  public static final String aiConversation = "content/ai/conversations/{id}";
  public static final String bindOauth = "user-center/bind/oauth";
  public static final String growthLogLeading =
      "/user-center/user/growth-log";
  public static final String orderCreate = "user-center/user/pay/order/create";
  public static final String comment = "content/comment";
  public static final String faqsSearch =
      "user-center/user/cs/faqs/search";
  public static final String qrLoginConfirm = "user-center/qr-login/confirm";
  public static final String aiConversationMessages =
      "content/ai/conversations/{id}/messages";
  public static final String bindOauthUnbind = "user-center/bind/oauth/unbind";
  public static final String dailyTasksLeading =
      "/user-center/user/daily-tasks";
  public static final String orderStatusLeading =
      "/user-center/user/pay/order/status";
  public static final String commentById = "content/comment/{id}";
  public static final String chatHistoryLeading =
      "/user-center/user/cs/chat/history";
  public static final String qrLoginCancelLeading =
      "/user-center/qr-login/cancel";
  public static final String aiConversationTitle =
      "content/ai/conversations/{id}/title";
  public static final String sendCurrentMobileCode =
      "user-center/bind/send-current-mobile-code";
  public static final String dailyTasks = "user-center/user/daily-tasks";
  public static final String orderStatus =
      "user-center/user/pay/order/status";
  /**
   * Has no trailing slash, unlike moviePathPrefix. Concatenating an id directly onto it gives
   * "/content/movie7", so the two constants cannot be swapped without changing results.
   */
  public static final String movieLeading = "/content/movie";
  public static final String chatHistory =
      "user-center/user/cs/chat/history";
  public static final String qrLoginCancel = "user-center/qr-login/cancel";
  public static final String verifyCurrentMobile =
      "user-center/bind/verify-current-mobile";
  public static final String dailySearchLogLeading =
      "/user-center/user/daily-task/search-log";
  public static final String orderListLeading =
      "/user-center/user/pay/order/list";
  /**
   * Slashless twin of movieLeading. movieList, movieList2 and the three movieListLeading constants
   * all build on this same "content/movie" base.
   */
  public static final String movie = "content/movie";
  public static final String chatSendLeading = "/user-center/user/cs/chat/send";
  public static final String inviteMyCode =
      "user-center/user/invite/my-code";
  public static final String sendBindMobileCode =
      "user-center/bind/send-bind-mobile-code";
  public static final String dailySearchLog =
      "user-center/user/daily-task/search-log";
  public static final String orderList = "user-center/user/pay/order/list";
  public static final String topicList = "content/topic/list";
  public static final String chatSend = "user-center/user/cs/chat/send";
  public static final String inviteBindCode =
      "user-center/user/invite/bind-code";
  public static final String bindMobile = "user-center/bind/mobile";
  public static final String dailyShareLogLeading =
      "/user-center/user/daily-task/share-log";
  public static final String coinLogLeading =
      "/user-center/user/pay/coin-log";
  public static final String topicFavorites = "content/topic/favorites";
  public static final String chatSendImageLeading =
      "/user-center/user/cs/chat/send-image";
  public static final String inviteMyStatus =
      "user-center/user/invite/my-status";
  public static final String sendCurrentEmailCode =
      "user-center/bind/send-current-email-code";
  public static final String dailyShareLog =
      "user-center/user/daily-task/share-log";
  public static final String coinLog = "user-center/user/pay/coin-log";
  public static final String topicFavoritesLeading =
      "/content/topic/favorites";
  public static final String chatSendImage =
      "user-center/user/cs/chat/send-image";
  public static final String inviteMyList =
      "user-center/user/invite/my-list";
  public static final String verifyCurrentEmail =
      "user-center/bind/verify-current-email";
  public static final String dailyRatingLogLeading =
      "/user-center/user/daily-task/rating-log";
  public static final String purchaseMoviesLeading =
      "/user-center/user/purchase-movies";
  public static final String appStartup = "content/app/startup";
  public static final String chatUnreadCountLeading =
      "/user-center/user/cs/chat/unread-count";
  public static final String inviteRanking = "user-center/user/invite/ranking";
  public static final String sendBindEmailCode =
      "user-center/bind/send-bind-email-code";
  public static final String dailyRatingLog =
      "user-center/user/daily-task/rating-log";
  public static final String purchaseMovies =
      "user-center/user/purchase-movies";
  public static final String appRecommendList = "content/app/recommend-list";
  public static final String chatUnreadCount =
      "user-center/user/cs/chat/unread-count";
  public static final String inviteStats = "user-center/user/invite/stats";
  public static final String bindEmail = "user-center/bind/email";
  public static final String growthTasksLeading =
      "/user-center/user/growth-tasks";
  public static final String cardKeyRedeemLeading =
      "/user-center/user/pay/card-key/redeem";
  public static final String appTypeCards = "content/app/type-cards";
  public static final String chatMarkReadLeading =
      "/user-center/user/cs/chat/mark-read";
  public static final String inviteSystemConfig =
      "user-center/invite/system-config";
  /**
   * Deprecated, yet its value equals the non-deprecated authPasswordLogin. mobileCodeLogin,
   * oneclickLogin, emailCodeLogin, registerByPassword, sendMobileCode, sendEmailCode,
   * resetPassword, refreshToken, logout and tokenVerify pair with their auth-prefixed twins the
   * same way. Renaming a reference changes only the compiler warning, not the request.
   */
  @Deprecated
  public static final String passwordLogin = "user-center/auth/password-login";
  public static final String growthTasks = "user-center/user/growth-tasks";
  public static final String cardKeyRedeem =
      "user-center/user/pay/card-key/redeem";
  public static final String movieListLeading = "/content/movie/list";
  public static final String chatMarkRead =
      "user-center/user/cs/chat/mark-read";
  public static final String inviteInstallResolve =
      "user-center/invite/install/resolve";
  public static final String passwordLoginLeading =
      "/user-center/auth/password-login";
  @Deprecated
  public static final String mobileCodeLogin = "user-center/auth/mobile-code-login";
  public static final String growthTasksClaimLeading =
      "/user-center/user/growth-tasks/claim";
  public static final String coinExchangeLeading =
      "/user-center/user/pay/coin-exchange";
  public static final String movieDetailLeading = "/content/movie/detail";
  public static final String registerDeviceLeading =
      "/user-center/push/register-device";
  public static final String inviteShareInfo =
      "user-center/user/invite/share-info";
  public static final String mobileCodeLoginLeading =
      "/user-center/auth/mobile-code-login";
  @Deprecated
  public static final String oneclickLogin = "user-center/auth/oneclick-login";
  public static final String growthTasksClaim =
      "user-center/user/growth-tasks/claim";
  public static final String coinExchange =
      "user-center/user/pay/coin-exchange";
  public static final String commentLeading = "/content/comment";
  public static final String registerDevice =
      "user-center/push/register-device";
  public static final String inviteRegenerateCode =
      "user-center/user/invite/regenerate-code";
  public static final String oneclickLoginLeading =
      "/user-center/auth/oneclick-login";
  @Deprecated
  public static final String emailCodeLogin = "user-center/auth/email-code-login";
  public static final String taskChestsLeading =
      "/user-center/user/task-chests";
  /**
   * Marked deprecated, but it holds the same text as the non-deprecated playProgressLeading.
   * playProgressUser is the slashless form.
   */
  @Deprecated
  public static final String playProgressDeprecated = "/user-center/user/play-progress";
  @Deprecated
  public static final String topicDetailLeading = "/content/topic/detail";
  public static final String messagesInboxLeading =
      "/user-center/user/messages/inbox";
  public static final String inviteRegenerateConfig =
      "user-center/user/invite/regenerate-config";
  public static final String emailCodeLoginLeading =
      "/user-center/auth/email-code-login";
  @Deprecated
  public static final String registerByPassword = "user-center/auth/register-by-password";
  public static final String taskChests = "user-center/user/task-chests";
  /**
   * Carries an extra "/open/v1" prefix in front of the "user-center/user/skip-rule/..." path that
   * skipRuleHas holds. The two therefore name different paths, not a slash variant of one path,
   * and the same holds for the other deprecated skip-rule constants.
   */
  @Deprecated
  public static final String skipRuleHasLeading = "/open/v1/user-center/user/skip-rule/has";
  public static final String topicDetail = "content/topic/{id}/detail";
  public static final String messagesReadLeading =
      "/user-center/user/messages/read";
  public static final String inviteeRewardConfig =
      "user-center/user/invite/invitee-reward-config";
  public static final String registerByPasswordLeading =
      "/user-center/auth/register-by-password";
  @Deprecated
  public static final String sendMobileCode = "user-center/auth/send-mobile-code";
  public static final String taskChestsClaimLeading =
      "/user-center/user/task-chests/claim";
  @Deprecated
  public static final String skipRuleRuleLeading = "/open/v1/user-center/user/skip-rule/rule";
  /**
   * Same text as topicFavoritesLeading, which is not deprecated. Only this name triggers the
   * compiler warning.
   */
  @Deprecated
  public static final String topicFavoritesDeprecatedLeading =
      "/content/topic/favorites";
  public static final String messagesInbox =
      "user-center/user/messages/inbox";
  public static final String inviteFlags =
      "user-center/user/invite/my-invite-flags";
  public static final String sendMobileCodeLeading =
      "/user-center/auth/send-mobile-code";
  @Deprecated
  public static final String sendEmailCode = "user-center/auth/send-email-code";
  public static final String taskChestsClaim = "user-center/user/task-chests/claim";
  @Deprecated
  public static final String skipRuleSubmitLeading = "/open/v1/user-center/user/skip-rule/submit";
  @Deprecated
  public static final String topicFavoriteLeading = "/content/topic/favorite";
  public static final String messagesRead = "user-center/user/messages/read";
  public static final String webSessionTicket =
      "user-center/user/invite/web-session-ticket";
  public static final String sendEmailCodeLeading =
      "/user-center/auth/send-email-code";
  @Deprecated
  public static final String resetPassword = "user-center/auth/reset-password";
  public static final String backgroundsLeading =
      "/user-center/user/backgrounds";
  @Deprecated
  public static final String skipRuleMyLeading = "/open/v1/user-center/user/skip-rule/my";
  @Deprecated
  public static final String appStartupLeading = "/content/app/startup";
  public static final String messagesPushSettingsLeading =
      "/user-center/user/messages/push-settings";
  /**
   * The device paths (setting, limit, list, rename, unbind, login log) and the session paths below
   * are defined only without a leading slash.
   */
  public static final String deviceSetting = "user-center/device/setting";
  public static final String resetPasswordLeading =
      "/user-center/auth/reset-password";
  @Deprecated
  public static final String refreshToken = "user-center/auth/refresh-token";
  public static final String backgrounds = "user-center/user/backgrounds";
  @Deprecated
  public static final String skipRulePendingLeading = "/open/v1/user-center/user/skip-rule/pending";
  @Deprecated
  public static final String appRecommendListLeading = "/content/app/recommend-list";
  public static final String messagesPushSettings =
      "user-center/user/messages/push-settings";
  public static final String deviceLimit = "user-center/device/limit";
  public static final String refreshTokenLeading =
      "/user-center/auth/refresh-token";
  @Deprecated
  public static final String logout = "user-center/auth/logout";
  public static final String backgroundSetLeading =
      "/user-center/user/background/set";
  @Deprecated
  public static final String skipRuleCancelLeading = "/open/v1/user-center/user/skip-rule/cancel";
  @Deprecated
  public static final String appTypeCardsLeading = "/content/app/type-cards";
  public static final String changePasswordLeading =
      "/user-center/user/change-password";
  public static final String deviceList = "user-center/device/list";
  public static final String logoutLeading = "/user-center/auth/logout";
  @Deprecated
  public static final String tokenVerify = "user-center/token/verify";
  public static final String backgroundSet = "user-center/user/background/set";
  /**
   * Slashless, unprefixed counterpart of skipRuleHasLeading. The rule, submit, my, pending and
   * cancel constants below pair the same way with their "/open/v1" forms.
   */
  public static final String skipRuleHas = "user-center/user/skip-rule/has";
  public static final String danmakuList = "content/danmaku/list";
  public static final String changePassword =
      "user-center/user/change-password";
  public static final String deviceRename = "user-center/device/rename";
  public static final String tokenVerifyLeading =
      "/user-center/token/verify";
  /**
   * Watch-party paths begin with their own "watch-party" segment. The join template uses
   * {roomCode} rather than {id}, so code that replaces only "{id}" leaves the join path unfilled.
   */
  public static final String watchPartyConfig = "watch-party/config";
  public static final String wantSeeConfigLeading =
      "/user-center/user/want-see/config";
  public static final String skipRuleRule = "user-center/user/skip-rule/rule";
  public static final String danmakuExternal = "content/danmaku/external";
  public static final String captchaAppConfigLeading =
      "/service/captcha/app-config";
  public static final String deviceUnbind = "user-center/device/unbind";
  public static final String emptyPath = "";
  public static final String watchPartyRooms = "watch-party/rooms";
  public static final String wantSeeConfig =
      "user-center/user/want-see/config";
  public static final String skipRuleSubmit = "user-center/user/skip-rule/submit";
  public static final String danmakuSend = "content/danmaku/send";
  /**
   * The last segment uses an underscore ("app-check_required") while the other segments use
   * hyphens. Path matching is exact, so the spelling must be kept character for character.
   */
  public static final String captchaAppCheckRequiredLeading =
      "/service/captcha/app-check_required";
  public static final String deviceLoginLog = "user-center/device/login-log";
  public static final String authPasswordLogin =
      "user-center/auth/password-login";
  public static final String watchPartyJoin = "watch-party/rooms/join/{roomCode}";
  public static final String wantSeeLeading = "/user-center/user/want-see";
  public static final String skipRuleMy = "user-center/user/skip-rule/my";
  public static final String danmakuSetting = "content/danmaku/setting";
  public static final String captchaGeetestCheckLeading =
      "/service/captcha/app-geetest/check_required";
  public static final String sessionList = "user-center/session/list";
  public static final String authMobileCodeLogin =
      "user-center/auth/mobile-code-login";
  /**
   * The {id} in the room templates (snapshot, leave, end, invites, messages, play, members/remove)
   * sits right after "rooms/". Replacing it with 9 gives "watch-party/rooms/9/snapshot".
   */
  public static final String watchPartySnapshot =
      "watch-party/rooms/{id}/snapshot";
  public static final String wantSee = "user-center/user/want-see";
  public static final String skipRulePending =
      "user-center/user/skip-rule/pending";
  public static final String danmakuLike = "content/danmaku/{id}/like";
  public static final String captchaGeetest3RegisterLeading =
      "/service/captcha/app-geetest3/register";
  public static final String sessionKickout = "user-center/session/kickout";
  public static final String authOneclickLogin =
      "user-center/auth/oneclick-login";
  public static final String watchPartyLeave = "watch-party/rooms/{id}/leave";
  /**
   * Same text as the non-deprecated wantSeeConfigLeading. wantSeeDeprecated likewise equals
   * wantSeeLeading.
   */
  @Deprecated
  public static final String wantSeeConfigDeprecated =
      "/user-center/user/want-see/config";
  public static final String skipRuleCancel = "user-center/user/skip-rule/cancel";
  public static final String danmakuWithdraw =
      "content/danmaku/{id}/withdraw";
  public static final String captchaGeetest3VerifyLeading =
      "/service/captcha/app-geetest3/verify";
  public static final String sessionLogoutAll =
      "user-center/session/logout-all";
  public static final String authEmailCodeLogin =
      "user-center/auth/email-code-login";
  public static final String watchPartyEnd = "watch-party/rooms/{id}/end";
  @Deprecated
  public static final String wantSeeDeprecated = "/user-center/user/want-see";
  /**
   * Exists only in leading-slash form and sits under "servicehub", a segment no other constant
   * here uses.
   */
  public static final String servicehubParseConfig =
      "/servicehub/parse/config";
  public static final String danmakuReport = "content/danmaku/{id}/report";
  public static final String captchaAppConfig = "service/captcha/app-config";
  /**
   * Identical to sessionList, and sessionLogoutAllDeprecated is identical to sessionLogoutAll.
   * Only the deprecated names warn at compile time.
   */
  @Deprecated
  public static final String sessionListDeprecated =
      "user-center/session/list";
  public static final String authRegisterByPassword =
      "user-center/auth/register-by-password";
  public static final String watchPartyRoom = "watch-party/rooms/{id}";
  public static final String profileLeading = "/user-center/user/profile";
  /**
   * movieListLeading, movieListLeading2 and movieListLeading3 all hold "/content/movie/list", just
   * as movieDetailLeading and movieDetailLeading2 share a value. Callers may reference any of
   * these names, so a path change has to cover each copy.
   */
  public static final String movieListLeading2 = "/content/movie/list";
  public static final String danmakuListLeading = "/content/danmaku/list";
  public static final String captchaAppCheckRequired =
      "service/captcha/app-check_required";
  @Deprecated
  public static final String sessionLogoutAllDeprecated =
      "user-center/session/logout-all";
  public static final String authSendMobileCode =
      "user-center/auth/send-mobile-code";
  public static final String watchPartyInvites =
      "watch-party/rooms/{id}/invites";
  public static final String profile = "user-center/user/profile";
  public static final String movieDetailLeading2 = "/content/movie/detail";
  public static final String danmakuSendLeading = "/content/danmaku/send";
  public static final String captchaGeetestCheckRequired =
      "service/captcha/app-geetest/check_required";
  public static final String communityGroups = "content/community-groups";
  public static final String danmakuSettingLeading =
      "/content/danmaku/setting";
  /**
   * Points to "app-geetest3", unlike geetest3Register, which points to "geetest3". The two
   * families differ in a path segment, not only in the slash.
   */
  public static final String captchaGeetest3RegisterAlt =
      "service/captcha/app-geetest3/register";
  /**
   * Holds the same text as communityGroups, which is its only pairing.
   */
  public static final String communityGroupsAlt = "content/community-groups";
  public static final String authSendEmailCode =
      "user-center/auth/send-email-code";
  public static final String watchPartyRemoveMembers =
      "watch-party/rooms/{id}/members/remove";
  @Deprecated
  public static final String feedbackDeprecatedLeading =
      "/user-center/user/feedback";
  public static final String searchLeading = "/content/search";
  /**
   * danmakuPrefix, danmakuPrefix2 and danmakuPrefix3 are three copies of one trailing-slash
   * prefix. Appending an id gives, for example, "/content/danmaku/3".
   */
  public static final String danmakuPrefix = "/content/danmaku/";
  public static final String captchaGeetest3VerifyAlt =
      "service/captcha/app-geetest3/verify";
  public static final String movieComments = "content/movie/{id}/comments";
  public static final String authResetPassword =
      "user-center/auth/reset-password";
  public static final String watchPartyMessages =
      "watch-party/rooms/{id}/messages";
  public static final String feedbackTypesLeading =
      "/user-center/user/feedback/types";
  public static final String movieFavoritesLeading =
      "/content/movie/favorites";
  public static final String danmakuPrefix2 = "/content/danmaku/";
  public static final String captchaGeetest3RegisterLeading2 =
      "/service/captcha/geetest3/register";
  /**
   * Comment templates (reaction, report, commentById) take the comment's {id}. movieComments
   * instead takes the movie's {id}, so the same token stands for different kinds of id depending
   * on the template.
   */
  public static final String commentReaction =
      "content/comment/{id}/reaction";
  public static final String authRefreshToken =
      "user-center/auth/refresh-token";
  public static final String watchPartyMessagesRead =
      "watch-party/rooms/{id}/messages/read";
  public static final String feedbackTypes = "user-center/user/feedback/types";
  public static final String commentLeading2 = "/content/comment";
  public static final String danmakuPrefix3 = "/content/danmaku/";
  /**
   * Paired with platformConfig below. versionCheckLeading and versionCheck form the other
   * "platform" pair, while appBootstrap has no leading-slash twin.
   */
  public static final String platformConfigLeading =
      "/platform/config";
  public static final String commentReport = "content/comment/{id}/report";
  public static final String authLogout = "user-center/auth/logout";
  public static final String watchPartyUnread =
      "watch-party/rooms/{id}/messages/unread";
  public static final String feedbackLeading = "/user-center/user/feedback";
  public static final String categoryListLeading =
      "/content/category/list";
  public static final String platformConfig = "platform/config";
  public static final String reportTypesLeading =
      "/content/report/types";
  public static final String authTokenVerify = "user-center/token/verify";
  public static final String watchPartyPlay = "watch-party/rooms/{id}/play";
  public static final String feedback = "user-center/user/feedback";
  public static final String categoryList = "content/category/list";
  public static final String reportTypes = "content/report/types";
  /**
   * The login setting, register setting and login capabilities paths under "auth/pub/" mirror the
   * ones at the top of the class. Each keeps its slashless and leading-slash forms side by side.
   */
  public static final String loginSettingPath =
      "auth/pub/login/setting";
  public static final String registerSettingLeading =
      "/auth/pub/register/setting";
  /**
   * A plain key, not a path. Together with feedbackResultKey, wantSeeResultKey and
   * wantSeeReplyKey, these are the only constants here with underscores instead of slashes.
   */
  public static final String feedbackReplyKey = "feedback_reply";
  public static final String movieListLeading3 = "/content/movie/list";
  public static final String danmakuSettingLeading2 =
      "/content/danmaku/setting";
  public static final String movieProgress =
      "content/movie/{id}/play/progress";
  public static final String registerSetting = "auth/pub/register/setting";
  public static final String loginCapabilitiesLeading =
      "/auth/pub/login/capabilities";
  public static final String captchaGeetest3VerifyLeading2 =
      "/service/captcha/geetest3/verify";
  public static final String feedbackResultKey = "feedback_result";
  public static final String movieList2 = "content/movie/list";
  public static final String weeklySignInfoLeading =
      "/user-center/user/weekly-sign/info";
  /**
   * Has only a leading-slash form and is the only "geetest4" constant here. No slashless twin
   * exists to keep in step with it.
   */
  public static final String captchaGeetest4Verify =
      "/service/captcha/geetest4/verify";
  public static final String movieFavorite2 = "content/movie/{id}/favorite";
  public static final String loginCapabilities =
      "auth/pub/login/capabilities";
  public static final String termListLeading = "/auth/pub/term/list";
  public static final String wantSeeReplyKey = "want_see_reply";
  /**
   * Has no {id}. rankBoardDetail holds the matching template, "discovery/rank-boards/{id}".
   */
  public static final String rankBoards = "discovery/rank-boards";
  public static final String weeklySignInfo =
      "user-center/user/weekly-sign/info";
  public static final String captchaPublicConfigLeading =
      "/service/captcha/public-config";
  /**
   * Third copy of movieFavoriteToggle's template. Equal literals share one interned String, so all
   * three names compare equal with ==.
   */
  public static final String movieFavorite3 = "content/movie/{id}/favorite";
}
