/*
 * Models a feed of short drama items and the nested parts they share with the detail view:
 * Content, Stats, Profile, Access and Episode. Each Item bundles these with an optional ad
 * placement, an isAd flag, a play URL and a headers JSON string. All classes are Serializable with
 * public fields and no null handling, so callers read the fields directly. Access holds the only
 * logic: it checks the unlock scope and decides how many trial seconds may be played.
 */
package cn.calsavel.vod.bean;

import app.ads.ClientAdPlacement;

import java.io.Serializable;
import java.util.List;

public class ShortDramaFeedBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Content implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String title;
        public String subTitle;
        public String coverImg;
        public String posterImg;
        public String intro;
        public int episodeTotal;
        public int currentEpisodes;
        public int onlineStatus;
        public boolean isRecommend;
        public int auditStatus;
        public boolean isFavorite;
        public List<String> extendedCategoryNames;
    }

    public static class Stats implements Serializable {
        private static final long serialVersionUID = 1L;
        public long commentCount;
        public long favoriteCount;
    }

    public static class Profile implements Serializable {
        private static final long serialVersionUID = 1L;
        public String detailHero;
        public String portraitCover;
        public String operationNote;
        public int freeEpisodeCount;
        public String defaultAccessMode;
        public long coinPrice;
        public boolean feedEnabled;
        public int feedWeight;
    }

    public static class Access implements Serializable {
        private static final long serialVersionUID = 1L;
        public String accessMode;
        public String unlockScope;
        public boolean canPlay;
        public boolean unlocked;
        public boolean needLogin;
        public boolean vipEnabled;
        public boolean rewardedAdEnabled;
        public boolean preRollAdEnabled;
        public String rewardPlacementCode;
        public String preRollPlacementCode;
        public long coinPrice;
        public long trialSeconds;
        public String rewardGrantScope;
        public int rewardGrantDurationMins;
        public List<Long> vipMemberGroupIds;

        /**
         * The literal comes first, so a null unlockScope returns false instead of throwing; the
         * match ignores case, so "CONTENT" also counts.
         */
        public boolean isContentUnlockScope() {
            return "content".equalsIgnoreCase(unlockScope);
        }

        /**
         * Returns 0 when the item costs coins or is ad-gated without VIP; otherwise it returns
         * trialSeconds, never less than 0.
         */
        public long getPlayableTrialSeconds() {
            // Any positive coin price, or an accessMode of "coin" in any letter case, removes the
            // trial: coinPrice 5 with trialSeconds 30 returns 0.
            if (coinPrice > 0 || "coin".equalsIgnoreCase(accessMode)) {
                return 0L;
            }
            // Ad-based access also removes the trial unless VIP applies: accessMode "ad" with
            // vipEnabled false gives 0, but with vipEnabled true the check falls through to the
            // next step.
            if (("ad".equalsIgnoreCase(accessMode) || rewardedAdEnabled)
                    && !vipEnabled
                    && !"vip".equalsIgnoreCase(accessMode)) {
                return 0L;
            }
            // Negative values are raised to 0, so trialSeconds -10 yields 0 while 30 yields 30.
            return Math.max(0L, trialSeconds);
        }
    }

    public static class Episode implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public double episodeNo;
        public String shortTitle;
        public String episodeTitle;
        public String displayName;
        public String playUrl;
        public int sort;
        public long durationSeconds;
        public boolean isPreview;
        public boolean isVip;
        public int status;
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        public Content content;
        public ClientAdPlacement adPlacement;
        public Episode firstEpisode;
        public Profile profile;
        public Access access;
        public Stats stats;
        public boolean isAd;
        public String playUrl;
        public String headersJson;
    }

    public List<Item> items;
}
