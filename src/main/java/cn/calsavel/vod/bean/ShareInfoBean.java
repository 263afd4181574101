/*
 * Holds a share logo and a share URL in snake_case fields, reached through camelCase getters and
 * setters that pass values through unchanged.
 */
package cn.calsavel.vod.bean;

public class ShareInfoBean {
    private String share_logo;
    private String share_url;

    public String getShareLogo() {
        return share_logo;
    }

    public String getShareUrl() {
        return share_url;
    }

    public void setShareLogo(String shareLogo) {
        this.share_logo = shareLogo;
    }

    public void setShareUrl(String shareUrl) {
        this.share_url = shareUrl;
    }
}
