/*
 * One watch-history record: the title watched, its cover, the episode reached (its name, its id
 * and its index in the list), when, on which device type, and whether it is a short drama.
 * ShortDramaPlayerActivity writes it; VideoPlayLauncher reads it to reopen the title where it was
 * left. The episode id is a long: the writers pass an int, the readers take a Long.
 * A LitePal model: saveOrUpdate("vodId = ?", id) keeps one row per title in its table.
 */
package cn.calsavel.vod.bean;

import org.litepal.crud.LitePalSupport;

public class PlayScoreBean extends LitePalSupport {
    private int vodId;
    private String vodName;
    private String vodImgUrl;
    private String vodSelectedWorks;
    private long goEpisodeId;
    private int urlIndex;
    private long lastViewTime;
    private String deviceType;
    private boolean shortDrama;

    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    public String getVodName() {
        return vodName;
    }

    public void setVodName(String vodName) {
        this.vodName = vodName;
    }

    public String getVodImgUrl() {
        return vodImgUrl;
    }

    public void setVodImgUrl(String vodImgUrl) {
        this.vodImgUrl = vodImgUrl;
    }

    public void setVodSelectedWorks(String vodSelectedWorks) {
        this.vodSelectedWorks = vodSelectedWorks;
    }

    public long getGoEpisodeId() {
        return goEpisodeId;
    }

    public void setGoEpisodeId(long goEpisodeId) {
        this.goEpisodeId = goEpisodeId;
    }

    public void setUrlIndex(int urlIndex) {
        this.urlIndex = urlIndex;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isShortDrama() {
        return shortDrama;
    }

    public void setShortDrama(boolean shortDrama) {
        this.shortDrama = shortDrama;
    }
}
