/*
 * Holds a screencast on/off flag stored as an int, plus two URL strings, with camelCase accessors
 * over snake_case fields.
 */
package cn.calsavel.vod.bean;

public class ScreencastConfigBean {
    private int enable_screencast;

    private String tutorial_url;
    private String tv_download_url;

    public int getEnableScreencast() {
        return enable_screencast;
    }

    public String getTutorialUrl() {
        return tutorial_url;
    }

    public String getTvDownloadUrl() {
        return tv_download_url;
    }

    /**
     * Only 1 means enabled; any other value, including 0 when the field was never set, returns
     * false.
     */
    public boolean isEnableScreencast() {
        return enable_screencast == 1;
    }

    public void setEnableScreencast(int enableScreencast) {
        this.enable_screencast = enableScreencast;
    }

    public void setTutorialUrl(String tutorialUrl) {
        this.tutorial_url = tutorialUrl;
    }

    public void setTvDownloadUrl(String tvDownloadUrl) {
        this.tv_download_url = tvDownloadUrl;
    }
}
