/*
 * One movie or series (or short drama) as the content endpoints send it: id, title, cover, episode
 * count, link, its access rights (coins, VIP, rewarded and pre-roll ads, unlocked), and its
 * structure: play sources, each with episodes, each with qualities (the nested classes, which
 * share the access fields of Rights). Passed between screens as a Serializable extra.
 */
package cn.calsavel.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Holds one title as Gson fills it, with several JSON key spellings landing on the same fields so
 * differently named payloads produce one bean. Access rights appear twice: as flat fields on the
 * bean and as a Rights copy on every play source, episode and quality. Lookups go from the outside
 * in: findQuality calls findEpisode, which tries the episodes under the matching source via
 * getEpisodesForSource and then the bean's own episode list, both through the private linear scan
 * find. Every lookup returns null on a miss rather than throwing.
 */
public class VodBean implements Serializable {
    /**
     * Fixed rather than computed from the class shape, so adding fields keeps earlier serialized
     * instances readable; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gson reads any of the listed names into this field but writes only the value name ("id"
     * here); the same pattern holds for the three fields below.
     */
    @SerializedName(value = "id", alternate = {"vod_id", "vodId"})
    private int vodId;
    @SerializedName(value = "title", alternate = {"vod_name", "vodName"})
    private String vodName;
    @SerializedName(value = "cover", alternate = {"vod_pic", "vodImgUrl"})
    private String vodImgUrl;
    @SerializedName(value = "episodeCount", alternate = {"episode_total"})
    private int episodeTotal;
    private String sourceType;
    private String category;
    private String link;
    private int linkType;

    /**
     * Boxed so a missing key stays null, apart from an explicit 0; callers of getCoinPrice must
     * check for null before unboxing.
     */
    private Integer coinPrice;
    private int pointsPlay;
    private boolean accessUnlocked;
    private boolean vipRequired;
    private List<Integer> vipAllowedMemberGroupIds;
    private boolean payPerView;
    private boolean rewardedAdEnabled;
    private String rewardPlacementCode;
    private String rewardGrantScope;
    private int rewardGrantDurationMins;
    private boolean preRollAdEnabled;
    private String preRollPlacementCode;

    private List<GoMoviePlaySource> playSources;
    /**
     * The bean's own top-level episode list, which findEpisode searches when the source lookup
     * finds nothing.
     */
    private List<GoMovieEpisode> episodes;

    /** The access fields every layer (source, episode, quality) carries. */
    public static class Rights implements Serializable {
        /**
         * Unlike the bean's booleans, needVip and isPayPerView are ints at this layer, so code
         * reading a source, episode or quality tests them as numbers.
         */
        public int coinPrice;
        public int pointsPlay;
        public boolean accessUnlocked;
        public int needVip;
        public boolean vipEnabled;
        public List<Integer> vipAllowedMemberGroupIds;
        public int isPayPerView;
        public boolean rewardedAdEnabled;
        public String rewardPlacementCode;
        public String rewardGrantScope;
        public int rewardGrantDurationMins;
        public boolean preRollAdEnabled;
        public String preRollPlacementCode;
    }

    public static class GoMoviePlaySource extends Rights {
        public int id;
        public String name;
        public List<GoMovieEpisode> episodes;
    }

    public static class GoMovieEpisode extends Rights {
        public int episodeId;
        public String name;
        public List<GoMovieQuality> qualities;
    }

    public static class GoMovieQuality extends Rights {
        public int playItemId;
        public String qualityCode;
        public String playUrl;
        public int needLogin;
    }

    public static class GoMovieSubtitle implements Serializable {
        public String lang;
        public String url;
    }

    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    /**
     * getId, setId, id() and getVod_id all read or write vodId; id() widens it to long, and
     * getVod_id boxes it, so it is never null.
     */
    public int getId() {
        return vodId;
    }

    public void setId(int id) {
        this.vodId = id;
    }

    public long id() {
        return vodId;
    }

    public Integer getVod_id() {
        return vodId;
    }

    public String title() {
        return vodName;
    }

    public void setVodName(String vodName) {
        this.vodName = vodName;
    }

    public String cover() {
        return vodImgUrl;
    }

    public void setVodImgUrl(String vodImgUrl) {
        this.vodImgUrl = vodImgUrl;
    }

    public int episodeCount() {
        return episodeTotal;
    }

    public void setEpisodeTotal(int episodeTotal) {
        this.episodeTotal = episodeTotal;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The literal comes first, so a null sourceType or category gives false instead of throwing;
     * either field alone marks the title.
     */
    public boolean isShortDrama() {
        return "short_drama".equals(sourceType) || "short_drama".equals(category);
    }

    /**
     * Returns the same list as getEpisodes.
     */
    public List<GoMovieEpisode> goMovieEpisodes() {
        return episodes;
    }

    public String link() {
        return link;
    }

    public int linkType() {
        return linkType;
    }

    public Integer getCoinPrice() {
        return coinPrice;
    }

    public int getPointsPlay() {
        return pointsPlay;
    }

    public boolean isAccessUnlocked() {
        return accessUnlocked;
    }

    public void setAccessUnlocked(boolean accessUnlocked) {
        this.accessUnlocked = accessUnlocked;
    }

    public boolean isVipRequired() {
        return vipRequired;
    }

    public List<Integer> getVipAllowedMemberGroupIds() {
        return vipAllowedMemberGroupIds;
    }

    public boolean isPayPerView() {
        return payPerView;
    }

    public boolean isRewardedAdEnabled() {
        return rewardedAdEnabled;
    }

    public String getRewardPlacementCode() {
        return rewardPlacementCode;
    }

    public String getRewardGrantScope() {
        return rewardGrantScope;
    }

    public int getRewardGrantDurationMins() {
        return rewardGrantDurationMins;
    }

    public boolean isPreRollAdEnabled() {
        return preRollAdEnabled;
    }

    public String getPreRollPlacementCode() {
        return preRollPlacementCode;
    }

    public List<GoMoviePlaySource> getPlaySources() {
        return playSources;
    }

    public List<GoMovieEpisode> getEpisodes() {
        return episodes;
    }

    /** The episodes of the play source with this id, or null when there is none. */
    public List<GoMovieEpisode> getEpisodesForSource(int sourceId) {
        // Null entries are skipped and the first source with a matching id wins, so later sources
        // sharing that id are never reached; a match whose episodes list is null also yields null.
        if (playSources == null) return null;
        for (GoMoviePlaySource s : playSources) {
            if (s != null && s.id == sourceId) return s.episodes;
        }
        return null;
    }

    /** The episode with this id, looked up under the source first, then in the bean's own list. */
    public static GoMovieEpisode findEpisode(VodBean bean, int sourceId, int episodeId) {
        if (bean == null) return null;
        // For sourceId 3 and episodeId 7: if there is no source 3, or source 3 has no episode 7,
        // the bean's own episodes are scanned for 7; null only when both miss.
        GoMovieEpisode found = find(bean.getEpisodesForSource(sourceId), episodeId);
        return found != null ? found : find(bean.episodes, episodeId);
    }

    /**
     * Returns the first quality whose qualityCode equals the given one; a null qualityCode never
     * matches, and a null bean, missing episode or null qualities list all give null.
     */
    public static GoMovieQuality findQuality(VodBean bean, int sourceId, int episodeId, String qualityCode) {
        GoMovieEpisode ep = findEpisode(bean, sourceId, episodeId);
        if (ep == null || ep.qualities == null) return null;
        for (GoMovieQuality q : ep.qualities) {
            if (q != null && qualityCode != null && qualityCode.equals(q.qualityCode)) return q;
        }
        return null;
    }

    /**
     * Linear scan skipping null entries; the first episode with a matching id is returned, so
     * duplicates after it are ignored.
     */
    private static GoMovieEpisode find(List<GoMovieEpisode> list, int episodeId) {
        if (list == null) return null;
        for (GoMovieEpisode e : list) {
            if (e != null && e.episodeId == episodeId) return e;
        }
        return null;
    }
}
