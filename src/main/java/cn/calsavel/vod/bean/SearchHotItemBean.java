/*
 * Holds one hot search entry: a keyword, a badge, a link type and value, and two tag colours. It
 * implements Serializable with a fixed serialVersionUID, and four of its fields carry
 * SerializedName annotations with snake_case names while keeping camelCase Java names.
 */
package cn.calsavel.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchHotItemBean implements Serializable {
    /**
     * Keeping serialVersionUID fixed at 1L lets serialized instances stay readable after
     * compatible class changes; changing it breaks reading of older serialized data.
     */
    private static final long serialVersionUID = 1L;

    private String keyword;
    private String badge;

    @SerializedName("link_type")
    private String linkType;

    @SerializedName("link_value")
    private String linkValue;

    @SerializedName("tag_color")
    private String tagColor;

    @SerializedName("tag_color_hover")
    private String tagColorHover;

    public String getBadge() {
        return badge;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkValue() {
        return linkValue;
    }

    public String getTagColor() {
        return tagColor;
    }

    public String getTagColorHover() {
        return tagColorHover;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setLinkValue(String linkValue) {
        this.linkValue = linkValue;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public void setTagColorHover(String tagColorHover) {
        this.tagColorHover = tagColorHover;
    }
}
