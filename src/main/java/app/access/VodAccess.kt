/*
 * Works out who may play a movie at four levels (whole content, play source, episode and quality)
 * and merges them into one set of rights. It turns those rights into a try-see check bean, a
 * badge, or a download denial message. Each compute*Rights method reads one bean's flags and also
 * asks isGrantCached, so unlocks held in the process-wide grants map count even when the bean's
 * own flag is false. collectRights gathers the layers in a fixed order, and mergeRights,
 * toTrySeeBean and toStatus build the final result from them. recordGrant writes the grants map,
 * and reapplyGrants copies still-valid entries back onto a newly loaded bean.
 */
package app.access

import app.ads.ContentAccessCheckResult
import app.member.MembershipBadge
import cn.calsavel.av.CheckVodTrySeeBean
import cn.calsavel.vod.bean.VodBean
import java.util.concurrent.ConcurrentHashMap

/**
 * 片源/剧集/内容权益统一计算，并生成 CheckVodTrySeeBean，不建任何 UI。
 */
object VodAccess {

    /**
     * Scope names are used both as PlayRights.scope and as the middle segment of grant cache keys,
     * so changing one of them stops older keys from matching.
     */
    const val SCOPE_CONTENT = "content"
    const val SCOPE_PLAY_SOURCE = "play_source"
    /**
     * Holds the same string as SCOPE_PLAY_SOURCE, so the two can be used in place of each other in
     * every comparison and in every when branch.
     */
    const val SCOPE_SOURCE = "play_source"
    const val SCOPE_EPISODE = "episode"
    const val SCOPE_PLAY_ITEM_QUALITY = "play_item_quality"

    /**
     * Badge codes stored in AccessBadgeInfo.badgeType; sourceStatus and episodeStatus treat a
     * badgeType of CODE_NONE as "no restriction at this level" and fall through to the next level.
     */
    const val CODE_NONE = "NONE"
    const val CODE_VIP = "VIP"
    const val CODE_SVIP = "SVIP"
    const val CODE_COIN = "COIN"
    const val CODE_AD = "AD"
    const val CODE_UNLOCKED = "UNLOCKED"

    /** 客户端临时授权缓存（进程内），键为 "影片ID:范围:目标ID"。 */
    @JvmField
    val grants = ConcurrentHashMap<String, GrantEntry>()

    /**
     * One cached grant; expiresAtMs is an epoch-millisecond deadline, and zero or a negative value
     * means the grant never expires.
     */
    data class GrantEntry(
        val expiresAtMs: Long
    ) {
        /** 授权仍有效时返回 true；expiresAtMs <= 0 表示永久有效。 */
        fun isExpiredAt(nowMs: Long = System.currentTimeMillis()): Boolean =
            expiresAtMs <= 0L || expiresAtMs > nowMs
    }

    @JvmStatic
    fun VodBean?.contentRights(): PlayRights =
        this?.let {
            // A positive coin price wins over points; for example, coinPrice 30 gives 30, while a
            // null or 0 coinPrice falls back to getPointsPlay().
            val pointsPlayCost = it.getCoinPrice()?.takeIf { price -> price > 0 } ?: it.getPointsPlay()
            // Content is unlocked when the bean says so or when a content-wide grant is cached;
            // targetId 0 matches the key form that buildCacheKey uses for the content scope.
            val unlocked = it.isAccessUnlocked() || isGrantCached(it.getVodId(), SCOPE_CONTENT, 0)
            PlayRights(
                needsVip = it.isVipRequired(),
                vipAllowedMemberGroupIds = it.getVipAllowedMemberGroupIds(),
                isPayPerView = it.isPayPerView() || pointsPlayCost > 0,
                pointsPlayCost = pointsPlayCost,
                scope = SCOPE_CONTENT,
                targetId = 0,
                rewardedAdEnabled = it.isRewardedAdEnabled(),
                rewardPlacementCode = it.getRewardPlacementCode().orEmpty(),
                rewardGrantScope = it.getRewardGrantScope().orEmpty(),
                rewardGrantDurationMins = it.getRewardGrantDurationMins(),
                preRollAdEnabled = it.isPreRollAdEnabled(),
                preRollPlacementCode = it.getPreRollPlacementCode().orEmpty(),
                accessUnlocked = unlocked
            )
        } ?: PlayRights()

    /**
     * Passes sourceId and episodeId as 0, so the grant check only looks at the content keys and
     * the quality's own play-item key, not at grants on the parent source or episode.
     */
    @JvmStatic
    fun resolveQualityRights(bean: VodBean?, quality: VodBean.GoMovieQuality?): PlayRights =
        computeQualityRights(quality, bean?.getVodId() ?: 0, 0, 0) ?: PlayRights()

    /**
     * Combines only the content layer and the quality layer; source and episode rights are not
     * included, and a null quality adds an empty PlayRights.
     */
    @JvmStatic
    fun mergeContentAndQuality(bean: VodBean?, quality: VodBean.GoMovieQuality?): PlayRights =
        mergeRights(bean.contentRights(), computeQualityRights(quality, bean?.getVodId() ?: 0) ?: PlayRights())

    /**
     * Reads the quality's raw flags only; grants and accessUnlocked are not considered here.
     */
    @JvmStatic
    fun requiresVip(quality: VodBean.GoMovieQuality?): Boolean =
        quality != null && (quality.needVip == 1 || quality.vipEnabled)

    @JvmStatic
    fun isRewardedAdEnabled(quality: VodBean.GoMovieQuality?): Boolean =
        quality != null && quality.rewardedAdEnabled

    /**
     * Layers come out in the order content, source, episode, quality, with missing ones dropped;
     * the content layer is always present and first, because contentRights never returns null.
     */
    @JvmStatic
    fun collectRights(bean: VodBean?, sourceId: Int, episodeId: Int, qualityCode: String?): List<PlayRights> {
        if (bean == null) return emptyList()
        val movieId = bean.getVodId()
        // The source is matched by id among the bean's play sources; no match yields null, and
        // computeSourceRights then drops that layer.
        val src = bean.getPlaySources()?.find { it?.id == sourceId }
        val ep = VodBean.findEpisode(bean, sourceId, episodeId)
        // A blank or null quality code skips the quality lookup, leaving at most three layers.
        val quality = if (!qualityCode.isNullOrBlank()) {
            VodBean.findQuality(bean, sourceId, episodeId, qualityCode)
        } else {
            null
        }
        // The quality grant lookup uses the episode id that was actually found, or 0 if none was
        // found, so an unmatched episode does not count against the parent-episode grant key.
        return listOfNotNull(
            bean.contentRights(),
            computeSourceRights(src, movieId),
            computeEpisodeRights(ep, movieId, sourceId),
            computeQualityRights(quality, movieId, sourceId, ep?.episodeId ?: 0)
        )
    }

    /**
     * Returns true when a pay or rewarded-ad route exists, either from the download requirements
     * or from any layer that isPlayable rejected; it does not check whether the user has already
     * paid.
     */
    @JvmStatic
    @JvmOverloads
    fun canAccessWithFilter(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        qualityCode: String?,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean = false,
        download: ContentAccessCheckResult? = null
    ): Boolean {
        val dl = download
        // If any enabled download requirement has a coin price or a rewarded ad, the method
        // returns before any layer is computed.
        if (dl != null) {
            val enabled = dl.listEnabledRequirements()
            if (enabled.any { it.coinPrice > 0 || it.rewardedAdEnabled }) return true
        }
        // filterAccessibleRights returns the layers that isPlayable rejects, so an empty list
        // (every layer passes) makes any() false here.
        return filterAccessibleRights(bean, sourceId, episodeId, qualityCode, userMemberType, isLogin, ignorePayLayer)
            .any { it.isPlayAllowed || it.rewardedAdEnabled }
    }

    /**
     * All present layers are folded together by mergeRights, so one locked layer can make the
     * whole result locked.
     */
    @JvmStatic
    fun aggregateRights(bean: VodBean?, sourceId: Int, episodeId: Int, qualityCode: String?): PlayRights {
        if (bean == null) return PlayRights()
        return mergeRights(*collectRights(bean, sourceId, episodeId, qualityCode).toTypedArray())
    }

    /**
     * Unlike aggregateRights, this merges only the content and quality layers; source and episode
     * restrictions are skipped.
     */
    @JvmStatic
    fun resolveLayeredRights(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        qualityCode: String?
    ): PlayRights {
        // With no bean or no quality code, only content rights are returned; contentRights on a
        // null bean gives a default PlayRights.
        if (bean == null || qualityCode.isNullOrBlank()) {
            return bean.contentRights()
        }
        val ep = VodBean.findEpisode(bean, sourceId, episodeId)
        val q = VodBean.findQuality(bean, sourceId, episodeId, qualityCode)
        return mergeRights(
            bean.contentRights(),
            computeQualityRights(q, bean.getVodId(), sourceId, ep?.episodeId ?: 0) ?: PlayRights()
        )
    }

    /**
     * Keeps only the layers that isPlayable rejects for this user, in collectRights order; the
     * list is empty when nothing blocks playback.
     */
    @JvmStatic
    @JvmOverloads
    fun filterAccessibleRights(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        qualityCode: String?,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean = false
    ): List<PlayRights> =
        collectRights(bean, sourceId, episodeId, qualityCode)
            .filter { !isPlayable(it, userMemberType, isLogin, ignorePayLayer) }

    /**
     * Returns the first blocking layer, checked from content down to quality, or null when every
     * layer is playable.
     */
    @JvmStatic
    @JvmOverloads
    fun resolveFirstRights(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        qualityCode: String?,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean = false
    ): PlayRights? =
        filterAccessibleRights(bean, sourceId, episodeId, qualityCode, userMemberType, isLogin, ignorePayLayer).firstOrNull()

    /**
     * Always merges every present layer before building the bean, so membership type plays no part
     * here; only login state affects user_video.
     */
    @JvmStatic
    fun buildTrySeeCheck(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        qualityCode: String?,
        isLogin: Boolean
    ): CheckVodTrySeeBean = aggregateRights(bean, sourceId, episodeId, qualityCode).toTrySeeBean(isLogin)

    /**
     * The messages are worded for downloads; NONE and any other reason fall to the generic "no
     * permission" text.
     */
    @JvmStatic
    fun describeDenial(rights: PlayRights, reason: AccessReason): String =
        when (reason) {
            AccessReason.NEED_LOGIN -> "请先登录后再下载"
            AccessReason.NEED_VIP -> "该内容为会员专享，开通会员后可下载"
            AccessReason.NEED_VIP_OR_PURCHASE -> "该内容为会员或金币付费内容，开通会员或购买解锁后可下载"
            AccessReason.NEED_PPV -> {
                // Negative or zero costs become 0, and the message then leaves out the amount.
                val points = rights.pointsPlayCost.takeIf { it > 0 } ?: 0
                if (points > 0) {
                    "需支付 $points 金币解锁${rights.scopeLabel}后可下载"
                } else {
                    "需金币解锁后可下载"
                }
            }
            AccessReason.NEED_AD -> "请先观看激励视频广告解锁${rights.scopeLabel}后再下载"
            else -> "暂无下载权限"
        }

    /**
     * Stores a grant in the process cache and, when syncBean is the same movie, also sets the
     * matching unlocked flag on that bean right away.
     */
    @JvmStatic
    @JvmOverloads
    fun recordGrant(
        movieId: Int,
        scope: String,
        targetId: Int,
        minutes: Int = 0,
        syncBean: VodBean? = null
    ) {
        if (movieId <= 0 || scope.isBlank()) return
        // Zero or negative minutes become 0, which is stored as a permanent grant.
        val ttl = minutes.takeIf { it > 0 } ?: 0
        // For example, minutes = 30 gives an expiry of now + 1,800,000 ms.
        val expiresAt = if (ttl > 0) System.currentTimeMillis() + ttl * 60_000L else 0L
        // The content scope is always stored with target 0, so a content grant is found however it
        // is looked up; writing the same key again replaces the earlier expiry.
        grants[buildCacheKey(movieId, scope, if (scope == SCOPE_CONTENT) 0 else targetId)] =
            GrantEntry(expiresAt)
        // The bean is changed only when its id matches movieId, so a grant for one movie is never
        // applied to a bean for another.
        if (syncBean != null && syncBean.getVodId() == movieId) {
            unlockScope(syncBean, scope, if (scope == SCOPE_CONTENT) 0 else targetId)
        }
    }

    /**
     * @param ignorePayLayer 为 true 时内容层或金币付费层直接视为可访问。
     */
    @JvmStatic
    @JvmOverloads
    fun isPlayable(
        rights: PlayRights?,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean = false
    ): Boolean {
        // A null layer, or one that is not watchable, is treated as playable; the checks after
        // this only apply to watchable layers.
        if (rights == null || !rights.isWatchable) return true
        if (rights.accessUnlocked) return true
        // The content scope is let through whatever its contents, but other scopes pass here only
        // when isPlayAllowed is set.
        if (ignorePayLayer && (rights.scope == SCOPE_CONTENT || rights.isPlayAllowed)) {
            return true
        }
        // A locked layer that needs no VIP (for example, coin-only or ad-only) returns false here,
        // as does a VIP layer whose member group is not allowed.
        return rights.needsVip && isVipAllowed(rights, userMemberType, isLogin)
    }

    /**
     * Only fails when VIP is needed and the user is either logged out or in a member group that is
     * not allowed.
     */
    @JvmStatic
    fun isVipAllowed(rights: PlayRights, userMemberType: Int, isLogin: Boolean): Boolean =
        !rights.needsVip || (isLogin && isMemberGroupAllowed(userMemberType, rights))

    @JvmStatic
    fun isMemberGroupAllowed(userMemberType: Int, rights: PlayRights): Boolean {
        if (!rights.needsVip) return true
        // Member types of zero or below are refused before the allowed group list is consulted.
        if (userMemberType <= 0) return false
        return MembershipBadge.isMemberTypeAllowed(userMemberType, true, rights.vipAllowedMemberGroupIds)
    }

    /**
     * Folds the layers into one PlayRights: flags are combined only from layers that are still
     * locked, and the first layer that matches decides which scope and target a pay or ad unlock
     * applies to.
     */
    @JvmStatic
    fun mergeRights(vararg layers: PlayRights): PlayRights {
        if (layers.isEmpty()) return PlayRights()
        var needsVip = false
        var vipMemberGroups: List<Int>? = null
        var isPayPerView = false
        var pointsPlayCost = 0
        var payScope = ""
        var targetId = 0
        var isLoginRequired = false
        var rewardedAd = false
        var rewardPlacement = ""
        var rewardGrantScope = ""
        var rewardDuration = 0
        var preRollAd = false
        var preRollPlacement = ""
        var episodeUnlocked = true
        var allNonVip = true
        for (layer in layers) {
            // accessUnlocked ends up true only if at least one layer is watchable and every
            // watchable layer is unlocked; for example, a locked episode next to an unlocked
            // content layer gives false.
            if (layer.isWatchable) {
                episodeUnlocked = episodeUnlocked && layer.accessUnlocked
                allNonVip = false
            }
            if (layer.isLoginRequired) isLoginRequired = true
            // Of the VIP layers that are still locked, the last one with a non-empty positive
            // group list sets the groups; earlier lists are replaced, not joined.
            if (layer.needsVip && !layer.accessUnlocked) {
                needsVip = true
                val groups = layer.vipAllowedMemberGroupIds
                    ?.filter { it > 0 }
                    ?.distinct()
                if (!groups.isNullOrEmpty()) vipMemberGroups = groups
            }
            // The first pay layer with a positive cost sets the cost, the scope and the target,
            // replacing any scope already chosen by an earlier reward or fallback layer.
            if (layer.isPlayAllowed && !layer.accessUnlocked) {
                isPayPerView = true
                // A pay layer with cost 0 sets the scope but leaves cost at 0, so a later layer
                // with cost 20 replaces both the cost and the scope.
                if (pointsPlayCost <= 0) {
                    pointsPlayCost = layer.pointsPlayCost
                    payScope = layer.scope
                    targetId = layer.targetId
                }
            }
            // The placement, grant scope and duration all come from the first locked ad layer that
            // reaches this block while rewardPlacement is still blank.
            if (layer.rewardedAdEnabled && !layer.accessUnlocked) {
                rewardedAd = true
                if (rewardPlacement.isBlank()) {
                    rewardPlacement = layer.rewardPlacementCode
                    rewardGrantScope = layer.rewardGrantScope
                    rewardDuration = layer.rewardGrantDurationMins
                    // The ad layer sets the target only if no pay layer has set one yet, so a coin
                    // unlock keeps its place ahead of an ad unlock.
                    if (payScope.isBlank()) {
                        payScope = layer.scope
                        targetId = layer.targetId
                    }
                }
            }
            // Pre-roll is taken from every layer, locked or not, and the last non-blank placement
            // wins.
            if (layer.preRollAdEnabled) {
                preRollAd = true
                if (!layer.preRollPlacementCode.isBlank()) {
                    preRollPlacement = layer.preRollPlacementCode
                }
            }
            // Fallback: if no pay or ad layer has given a scope, the first watchable locked layer
            // names what has to be unlocked.
            if (payScope.isBlank() && layer.isWatchable && !layer.accessUnlocked) {
                payScope = layer.scope
                targetId = layer.targetId
            }
        }
        return PlayRights(
            needsVip = needsVip,
            vipAllowedMemberGroupIds = vipMemberGroups,
            isPayPerView = isPayPerView,
            pointsPlayCost = pointsPlayCost,
            isLoginRequired = isLoginRequired,
            scope = payScope,
            targetId = targetId,
            rewardedAdEnabled = rewardedAd,
            rewardPlacementCode = rewardPlacement,
            rewardGrantScope = rewardGrantScope,
            rewardGrantDurationMins = rewardDuration,
            preRollAdEnabled = preRollAd,
            preRollPlacementCode = preRollPlacement,
            accessUnlocked = !allNonVip && episodeUnlocked
        )
    }

    /**
     * Prefers the vipMerged values field by field and falls back to content where vipMerged is
     * blank or zero; boolean flags are ORed, except accessUnlocked, which needs both to be
     * unlocked.
     */
    @JvmStatic
    fun mergeVipAndContent(vipMerged: PlayRights, content: PlayRights): PlayRights =
        PlayRights(
            needsVip = vipMerged.needsVip,
            vipAllowedMemberGroupIds = vipMerged.vipAllowedMemberGroupIds,
            isPayPerView = vipMerged.isPayPerView || content.isPayPerView,
            pointsPlayCost = if (vipMerged.pointsPlayCost > 0) vipMerged.pointsPlayCost else content.pointsPlayCost,
            isLoginRequired = vipMerged.isLoginRequired || content.isLoginRequired,
            scope = if (vipMerged.scope.isBlank()) content.scope else vipMerged.scope,
            targetId = if (!vipMerged.scope.isBlank()) vipMerged.targetId else content.targetId,
            rewardedAdEnabled = vipMerged.rewardedAdEnabled || content.rewardedAdEnabled,
            rewardPlacementCode = if (vipMerged.rewardPlacementCode.isBlank()) content.rewardPlacementCode else vipMerged.rewardPlacementCode,
            rewardGrantScope = if (vipMerged.rewardGrantScope.isBlank()) content.rewardGrantScope else vipMerged.rewardGrantScope,
            rewardGrantDurationMins = if (vipMerged.rewardGrantDurationMins > 0) vipMerged.rewardGrantDurationMins else content.rewardGrantDurationMins,
            preRollAdEnabled = vipMerged.preRollAdEnabled || content.preRollAdEnabled,
            preRollPlacementCode = if (vipMerged.preRollPlacementCode.isBlank()) content.preRollPlacementCode else vipMerged.preRollPlacementCode,
            accessUnlocked = vipMerged.accessUnlocked && content.accessUnlocked
        )

    /**
     * Keeps only the VIP, member group and login requirements and ignores unlock state; nulls are
     * skipped, and with no layers it returns the defaults.
     */
    @JvmStatic
    fun unionRights(vararg layers: PlayRights?): PlayRights {
        var needsVip = false
        var vipMemberGroups: List<Int>? = null
        var isLoginRequired = false
        for (layer in layers) {
            if (layer == null) continue
            if (layer.isLoginRequired) isLoginRequired = true
            if (layer.needsVip) needsVip = true
            // Groups are taken from any layer, even one that does not need VIP, and the last
            // non-empty positive list wins.
            layer.vipAllowedMemberGroupIds
                ?.filter { id -> id > 0 }
                ?.distinct()
                ?.takeIf { it.isNotEmpty() }
                ?.let { vipMemberGroups = it }
        }
        return PlayRights(
            needsVip = needsVip,
            vipAllowedMemberGroupIds = vipMemberGroups,
            isLoginRequired = isLoginRequired
        )
    }

    /**
     * Returns 0 when VIP is not required or isPlayAllowed is set; otherwise the value comes from
     * MembershipBadge.resolveTrySee on the allowed group list.
     */
    @JvmStatic
    fun allowedVipGroupCount(rights: PlayRights): Int =
        if (!rights.needsVip || rights.isPlayAllowed) 0
        else MembershipBadge.resolveTrySee(rights.vipAllowedMemberGroupIds)

    /**
     * Checks run in a fixed order: not watchable, unlocked, paid, ad, VIP with try-see, plain VIP.
     * The status is 0 for full or unlocked, 2 for paid, 3 for ad and 1 for VIP, and every branch
     * sets code 1.
     */
    @JvmStatic
    fun PlayRights.toTrySeeBean(isLogin: Boolean): CheckVodTrySeeBean {
        val bean = CheckVodTrySeeBean()
        if (!isWatchable) {
            bean.code = 1
            bean.msg = "可完整观看"
            bean.status = 0
            bean.trysee = 0
            // When no rights apply, user_video is 1 only if the user is logged in or the rights
            // are unlocked.
            bean.user_video = if (isLogin || accessUnlocked) 1 else 0
            return bean
        }
        if (accessUnlocked) {
            bean.code = 1
            bean.msg = "已解锁"
            bean.status = 0
            bean.trysee = 0
            bean.user_video = 1
            return bean
        }
        when {
            // A paid layer with a positive cost takes priority over ad and VIP, so "pay" is shown
            // even when VIP would also open the item.
            isPlayAllowed && pointsPlayCost > 0 -> {
                bean.code = 1
                bean.msg = "需付费观看"
                bean.status = 2
                bean.trysee = 0
                bean.user_video = 0
            }
            rewardedAdEnabled -> {
                bean.code = 1
                bean.msg = "需完成广告解锁"
                bean.status = 3
                bean.trysee = 0
                bean.user_video = 0
            }
            // trysee holds the value from allowedVipGroupCount, which is 0 whenever isPlayAllowed
            // is set, so that case falls to the plain VIP branch.
            needsVip && allowedVipGroupCount(this) > 0 -> {
                bean.code = 1
                bean.msg = "开启试看模式"
                bean.status = 1
                bean.trysee = allowedVipGroupCount(this)
                bean.user_video = 0
            }
            else -> {
                bean.code = 1
                bean.msg = "需开通会员"
                bean.status = 1
                bean.trysee = 0
                bean.user_video = 0
            }
        }
        return bean
    }

    /**
     * The source badge wins when it shows any restriction or unlock; otherwise the content badge
     * is shown.
     */
    @JvmStatic
    fun sourceStatus(bean: VodBean?, source: VodBean.GoMoviePlaySource?): AccessBadgeInfo {
        val sourceStatus = computeSourceRights(source, bean?.getVodId() ?: 0).toStatus()
        if (sourceStatus.badgeType != CODE_NONE) return sourceStatus
        return bean.contentRights().toStatus()
    }

    /**
     * Looks from the most specific level to the broadest: episode, then the source found by
     * sourceId, then content; the first badge that is not CODE_NONE is returned.
     */
    @JvmStatic
    fun episodeStatus(bean: VodBean?, sourceId: Int, episode: VodBean.GoMovieEpisode?): AccessBadgeInfo {
        val episodeStatus = computeEpisodeRights(episode, bean?.getVodId() ?: 0, sourceId).toStatus()
        if (episodeStatus.badgeType != CODE_NONE) return episodeStatus
        val src = bean?.getPlaySources()?.find { it?.id == sourceId }
        val sourceBadge = sourceStatus(bean, src)
        if (sourceBadge.badgeType != CODE_NONE) return sourceBadge
        return bean.contentRights().toStatus()
    }

    /**
     * Passes sourceId and episodeId as 0, so grants on the parent source or episode do not count
     * as unlocked here.
     */
    @JvmStatic
    fun qualityStatus(bean: VodBean?, quality: VodBean.GoMovieQuality?): AccessBadgeInfo {
        return qualityStatusAt(bean, 0, 0, quality)
    }

    @JvmStatic
    fun qualityStatusAt(
        bean: VodBean?,
        sourceId: Int,
        episodeId: Int,
        quality: VodBean.GoMovieQuality?
    ): AccessBadgeInfo = computeQualityRights(quality, bean?.getVodId() ?: 0, sourceId, episodeId).toStatus()

    /**
     * Unlocked is checked first, then coin comes before VIP and VIP before ad, so a layer with
     * both a coin price and VIP shows the coin badge.
     */
    @JvmStatic
    fun PlayRights?.toStatus(): AccessBadgeInfo =
        when {
            this == null || isWatchable.not() -> AccessBadgeInfo()
            accessUnlocked -> AccessBadgeInfo("已解锁", CODE_UNLOCKED, isUnlocked = true)
            isPlayAllowed -> AccessBadgeInfo("金币", CODE_COIN)
            // The badge text and the code are the same value, and both become SVIP when any
            // allowed group counts as SVIP.
            needsVip -> {
                val groups = vipAllowedMemberGroupIds
                // 会员类型 7 同样按 SVIP 展示
                val isSvip = groups?.any { MembershipBadge.isSvipType(it) || it == 7 } == true
                AccessBadgeInfo(
                    if (isSvip) CODE_SVIP else CODE_VIP,
                    if (isSvip) CODE_SVIP else CODE_VIP,
                    isSvip = isSvip
                )
            }
            rewardedAdEnabled -> AccessBadgeInfo("广告", CODE_AD)
            else -> AccessBadgeInfo()
        }

    /**
     * Copies the cached grants for this movie onto a freshly loaded bean's unlocked flags, so
     * pages built from the bean show them as unlocked.
     */
    @JvmStatic
    fun reapplyGrants(bean: VodBean?) {
        if (bean == null) return
        val movieId = bean.getVodId()
        if (movieId <= 0) return
        val now = System.currentTimeMillis()
        for ((key, entry) in grants) {
            // Per the GrantEntry rule, isExpiredAt returns true for a grant that is still valid,
            // so this skips grants that have run out.
            if (!entry.isExpiredAt(now)) continue
            // The colon in the prefix stops movie 1 from matching keys that belong to movie 12.
            val prefix = "$movieId:"
            if (!key.startsWith(prefix)) continue
            // For example, "12:episode:5" splits into ["12","episode","5"] and unlocks episode 5;
            // a target that is not a number becomes 0.
            val parts = key.split(":")
            if (parts.size >= 3) {
                unlockScope(bean, parts[1], parts[2].toIntOrNull() ?: 0)
            }
        }
    }

    /**
     * Unknown scope names do nothing, and the method only sets flags to true and never clears
     * them.
     */
    @JvmStatic
    fun unlockScope(bean: VodBean?, scopeName: String, targetId: Int) {
        if (bean == null) return
        when (scopeName) {
            SCOPE_CONTENT -> bean.setAccessUnlocked(true)
            SCOPE_PLAY_SOURCE -> bean.getPlaySources()?.forEach { src ->
                if (src != null && src.id == targetId) src.accessUnlocked = true
            }
            // Episode ids are matched both in the bean's shared episode list and in every source's
            // own episode list, since the same id can appear in either place.
            SCOPE_EPISODE -> {
                bean.getEpisodes()?.forEach { ep ->
                    if (ep != null && ep.episodeId == targetId) ep.accessUnlocked = true
                }
                bean.getPlaySources()?.forEach { src ->
                    src?.let {
                        bean.getEpisodesForSource(it.id)?.forEach { ep ->
                            if (ep != null && ep.episodeId == targetId) ep.accessUnlocked = true
                        }
                    }
                }
            }
            // Qualities are matched by playItemId across every episode, both shared and per
            // source, so one grant unlocks every copy of that play item.
            SCOPE_PLAY_ITEM_QUALITY -> {
                bean.getEpisodes()?.forEach { ep ->
                    ep?.qualities?.forEach { q ->
                        if (q != null && q.playItemId == targetId) q.accessUnlocked = true
                    }
                }
                bean.getPlaySources()?.forEach { src ->
                    src?.let { s ->
                        bean.getEpisodesForSource(s.id)?.forEach { ep ->
                            ep?.qualities?.forEach { q ->
                                if (q != null && q.playItemId == targetId) q.accessUnlocked = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The grant lookup passes the source id as both the target and sourceId, so both the scope key
     * and the parent-source key point to the same source.
     */
    @JvmStatic
    @JvmOverloads
    fun computeSourceRights(source: VodBean.GoMoviePlaySource?, movieId: Int = 0): PlayRights? {
        if (source == null) return null
        // For example, coinPrice 0 with pointsPlay 15 gives a cost of 15; any positive coinPrice
        // is used as it is.
        val cost = if (source.coinPrice <= 0) source.pointsPlay else source.coinPrice
        val targetId = source.id
        // Grants are only checked when a positive movieId is given; without one, only the source's
        // own flag counts.
        val unlocked = source.accessUnlocked || (movieId > 0 && isGrantCached(movieId, SCOPE_PLAY_SOURCE, targetId, targetId))
        return PlayRights(
            needsVip = source.needVip == 1 || source.vipEnabled,
            vipAllowedMemberGroupIds = source.vipAllowedMemberGroupIds,
            isPayPerView = source.isPayPerView == 1 || cost > 0,
            pointsPlayCost = cost,
            scope = SCOPE_PLAY_SOURCE,
            targetId = source.id,
            rewardedAdEnabled = source.rewardedAdEnabled,
            rewardPlacementCode = source.rewardPlacementCode.orEmpty(),
            rewardGrantScope = source.rewardGrantScope.orEmpty(),
            rewardGrantDurationMins = source.rewardGrantDurationMins,
            preRollAdEnabled = source.preRollAdEnabled,
            preRollPlacementCode = source.preRollPlacementCode.orEmpty(),
            accessUnlocked = unlocked
        )
    }

    /**
     * The parent-source grant is checked only when sourceId is above 0, so callers that pass 0
     * ignore source-wide unlocks.
     */
    @JvmStatic
    @JvmOverloads
    fun computeEpisodeRights(episode: VodBean.GoMovieEpisode?, movieId: Int = 0, sourceId: Int = 0): PlayRights? {
        if (episode == null) return null
        val cost = if (episode.coinPrice <= 0) episode.pointsPlay else episode.coinPrice
        val targetId = episode.episodeId
        // isGrantCached checks the content grant, then this episode's key, then the parent source
        // key, then the episode key again via episodeId.
        val unlocked = episode.accessUnlocked || (movieId > 0 && isGrantCached(movieId, SCOPE_EPISODE, targetId, sourceId, targetId))
        return PlayRights(
            needsVip = episode.needVip == 1 || episode.vipEnabled,
            vipAllowedMemberGroupIds = episode.vipAllowedMemberGroupIds,
            isPayPerView = episode.isPayPerView == 1 || cost > 0,
            pointsPlayCost = cost,
            scope = SCOPE_EPISODE,
            targetId = episode.episodeId,
            rewardedAdEnabled = episode.rewardedAdEnabled,
            rewardPlacementCode = episode.rewardPlacementCode.orEmpty(),
            rewardGrantScope = episode.rewardGrantScope.orEmpty(),
            rewardGrantDurationMins = episode.rewardGrantDurationMins,
            preRollAdEnabled = episode.preRollAdEnabled,
            preRollPlacementCode = episode.preRollPlacementCode.orEmpty(),
            accessUnlocked = unlocked
        )
    }

    /**
     * The only compute method that sets isLoginRequired, taken from needLogin == 1.
     */
    @JvmStatic
    @JvmOverloads
    fun computeQualityRights(
        quality: VodBean.GoMovieQuality?,
        movieId: Int = 0,
        sourceId: Int = 0,
        episodeId: Int = 0
    ): PlayRights? {
        if (quality == null) return null
        val cost = if (quality.coinPrice <= 0) quality.pointsPlay else quality.coinPrice
        val targetId = quality.playItemId
        // One cached grant at content, parent source, parent episode or this play item is enough
        // to mark the quality as unlocked.
        val unlocked = quality.accessUnlocked || (movieId > 0 && isGrantCached(movieId, SCOPE_PLAY_ITEM_QUALITY, targetId, sourceId, episodeId, targetId))
        return PlayRights(
            needsVip = quality.needVip == 1 || quality.vipEnabled,
            vipAllowedMemberGroupIds = quality.vipAllowedMemberGroupIds,
            isPayPerView = quality.isPayPerView == 1 || cost > 0,
            pointsPlayCost = cost,
            isLoginRequired = quality.needLogin == 1,
            scope = SCOPE_PLAY_ITEM_QUALITY,
            targetId = quality.playItemId,
            rewardedAdEnabled = quality.rewardedAdEnabled,
            rewardPlacementCode = quality.rewardPlacementCode.orEmpty(),
            rewardGrantScope = quality.rewardGrantScope.orEmpty(),
            rewardGrantDurationMins = quality.rewardGrantDurationMins,
            preRollAdEnabled = quality.preRollAdEnabled,
            preRollPlacementCode = quality.preRollPlacementCode.orEmpty(),
            accessUnlocked = unlocked
        )
    }

    /** 依次检查整片授权、本范围授权以及上层片源/剧集/清晰度授权是否仍有效。 */
    @JvmStatic
    @JvmOverloads
    fun isGrantCached(
        movieId: Int,
        scope: String,
        targetId: Int,
        sourceId: Int = 0,
        episodeId: Int = 0,
        playItemId: Int = 0
    ): Boolean {
        // A movie id of zero or below never matches a cached grant.
        if (movieId <= 0) return false
        val now = System.currentTimeMillis()
        val fullKey = buildCacheKey(movieId, SCOPE_CONTENT, 0)
        // Returns as soon as a valid grant is found; content-wide grants are checked first because
        // they cover every level.
        grants[fullKey]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        val fullKey2 = buildCacheKey(movieId, SCOPE_CONTENT, movieId)
        grants[fullKey2]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        // Each parent check below only runs for scopes nested under that parent, and only when its
        // id is positive; for example, an episode lookup with sourceId 3 also accepts a
        // "movieId:play_source:3" grant.
        if (!scope.isBlank()) {
            val key = buildCacheKey(movieId, scope, if (scope == SCOPE_CONTENT) 0 else targetId)
            grants[key]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        }
        if (sourceId > 0 && (scope == SCOPE_PLAY_SOURCE || scope == SCOPE_EPISODE || scope == SCOPE_PLAY_ITEM_QUALITY)) {
            grants[buildCacheKey(movieId, SCOPE_PLAY_SOURCE, sourceId)]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        }
        if (episodeId > 0 && (scope == SCOPE_EPISODE || scope == SCOPE_PLAY_ITEM_QUALITY)) {
            grants[buildCacheKey(movieId, SCOPE_EPISODE, episodeId)]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        }
        if (playItemId > 0 && scope == SCOPE_PLAY_ITEM_QUALITY) {
            grants[buildCacheKey(movieId, SCOPE_PLAY_ITEM_QUALITY, playItemId)]?.takeIf { it.isExpiredAt(now) }?.let { return true }
        }
        return false
    }

    /**
     * The content scope always uses ref 0; for example (12, "episode", 5) gives "12:episode:5",
     * and (12, "content", 99) gives "12:content:0". The content test compares the untrimmed scope.
     */
    fun buildCacheKey(movieId: Int, scope: String, refId: Int): String =
        "$movieId:${scope.trim()}:${if (scope == SCOPE_CONTENT) 0 else refId}"

    /**
     * checkUnlocked = true lets the call through right away. A pay or ad requirement returns false
     * before the try-see fallback, so only VIP-only rights with a positive group count pass at the
     * end.
     */
    @JvmStatic
    fun isAccessAllowed(
        rights: PlayRights,
        userMemberType: Int,
        isLogin: Boolean,
        checkUnlocked: Boolean
    ): Boolean {
        if (checkUnlocked || rights.accessUnlocked) return true
        if (!rights.isWatchable) return true
        if (rights.needsVip && isVipAllowed(rights, userMemberType, isLogin)) return true
        if (rights.isPlayAllowed) return false
        if (rights.rewardedAdEnabled) return false
        return rights.needsVip && allowedVipGroupCount(rights) > 0
    }

    /**
     * The reasons are mapped to text by describeDenial; NONE means nothing blocks access.
     */
    enum class AccessReason {
        NONE,
        NEED_LOGIN,
        NEED_VIP,
        NEED_PPV,
        NEED_AD,
        NEED_VIP_OR_PURCHASE
    }

    /**
     * Login is checked before any payment type, so a logged-out user always gets NEED_LOGIN,
     * whatever the rights require.
     */
    @JvmStatic
    fun resolveDenialReason(
        rights: PlayRights,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean
    ): AccessReason {
        if (isFreeToPlay(rights, userMemberType, isLogin, ignorePayLayer)) {
            return AccessReason.NONE
        }
        if (!isLogin) return AccessReason.NEED_LOGIN
        // For example, a logged-in user with needsVip and isPlayAllowed, whose group is not
        // allowed, gets NEED_VIP_OR_PURCHASE rather than NEED_VIP.
        if (rights.needsVip && rights.isPlayAllowed) return AccessReason.NEED_VIP_OR_PURCHASE
        if (rights.isPlayAllowed && !ignorePayLayer) return AccessReason.NEED_PPV
        if (rights.needsVip) return AccessReason.NEED_VIP
        if (rights.rewardedAdEnabled) return AccessReason.NEED_AD
        // Reached by watchable, locked rights that need no VIP, have neither isPlayAllowed nor a
        // rewarded ad, and are not treated as free.
        return AccessReason.NEED_VIP_OR_PURCHASE
    }

    /**
     * With ignorePayLayer or unlocked rights, any watchable layer counts as free; otherwise only a
     * VIP requirement that the user meets does, so a locked coin-only layer returns false.
     */
    @JvmStatic
    fun isFreeToPlay(
        rights: PlayRights,
        userMemberType: Int,
        isLogin: Boolean,
        ignorePayLayer: Boolean
    ): Boolean {
        if (!rights.isWatchable) return true
        if (!ignorePayLayer && !rights.accessUnlocked) {
            return rights.needsVip && isVipAllowed(rights, userMemberType, isLogin)
        }
        return true
    }
}
