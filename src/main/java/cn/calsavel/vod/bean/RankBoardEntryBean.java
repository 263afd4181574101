/*
 * Describes one row of a ranking board: its rank, a numeric value with its display text, and the
 * Subject being ranked. Getters replace missing values with defaults, so a null subject becomes a
 * fresh empty Subject and a null category list becomes an empty list. Several Subject fields carry
 * SerializedName annotations that list alternate key names, and the getters for those fields trim whitespace.
 */
package cn.calsavel.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class RankBoardEntryBean {
    private int rank;
    private double value;
    private String valueText;
    private Subject subject;

    public int getRank() {
        return rank;
    }

    public Subject getSubject() {
        // A new Subject is created on every call while subject is null, so two calls return
        // different objects and changes made to the returned one are not kept.
        return subject == null ? new Subject() : subject;
    }

    public double getValue() {
        return value;
    }

    public String getValueText() {
        return valueText == null ? "" : valueText;
    }

    public static class Subject {
        private long id;
        private String nickname;
        private String title;
        private String intro;
        private String coverImg;
        private String avatarUrl;
        private String contentType;
        private String contentTypeLabel;
        private String actors;
        /**
         * Five alternate key names are listed besides "remarks"; getRemarks trims whatever value
         * is stored here.
         */
        @SerializedName(value = "remarks", alternate = {"statusText", "status_text", "vod_remarks", "vodRemarks", "remark"})
        private String remarks;
        @SerializedName(value = "resourceVersion", alternate = {"vod_version", "version"})
        private String resourceVersion;
        /**
         * isVip and isPayPerView are ints rather than booleans, and their getters return the raw
         * number without mapping it to true or false.
         */
        @SerializedName("isVip")
        private int isVip;
        @SerializedName("isPayPerView")
        private int isPayPerView;
        private int releaseYear;
        private double score;
        @SerializedName(value = "tagText", alternate = {"cornerTag", "tagName"})
        private String tagText;
        @SerializedName(value = "tagColor", alternate = {"color"})
        private String tagColor;
        @SerializedName(value = "tagTextColor", alternate = {"textColor"})
        private String tagTextColor;
        /**
         * tagPriority is a plain int, so an absent value reads as 0.
         */
        @SerializedName(value = "tagPriority", alternate = {"priority"})
        private int tagPriority;
        private List<String> categoryNames;

        public String getActors() {
            return actors == null ? "" : actors;
        }

        public String getAvatarUrl() {
            return avatarUrl == null ? "" : avatarUrl;
        }

        public List<String> getCategoryNames() {
            // Collections.emptyList() is immutable, so callers must not add to the list returned
            // when categoryNames is null.
            return categoryNames == null ? Collections.<String>emptyList() : categoryNames;
        }

        public String getContentType() {
            return contentType == null ? "" : contentType;
        }

        public String getContentTypeLabel() {
            return contentTypeLabel == null ? "" : contentTypeLabel;
        }

        public String getCoverImg() {
            return coverImg == null ? "" : coverImg;
        }

        public long getId() {
            return id;
        }

        public String getIntro() {
            return intro == null ? "" : intro;
        }

        public int getIsPayPerView() {
            return isPayPerView;
        }

        public int getIsVip() {
            return isVip;
        }

        public String getNickname() {
            return nickname == null ? "" : nickname;
        }

        public int getReleaseYear() {
            return releaseYear;
        }

        public String getRemarks() {
            return remarks == null ? "" : remarks.trim();
        }

        public String getResourceVersion() {
            return resourceVersion == null ? "" : resourceVersion.trim();
        }

        public double getScore() {
            return score;
        }

        public String getTagColor() {
            // Blank input is normalized: null, "" and whitespace-only such as "  " all yield "",
            // while " abc " yields "abc".
            return tagColor == null || tagColor.trim().isEmpty() ? "" : tagColor.trim();
        }

        public int getTagPriority() {
            return tagPriority;
        }

        public String getTagText() {
            return tagText == null || tagText.trim().isEmpty() ? "" : tagText.trim();
        }

        public String getTagTextColor() {
            return tagTextColor == null || tagTextColor.trim().isEmpty() ? "" : tagTextColor.trim();
        }

        public String getTitle() {
            return title == null ? "" : title;
        }
    }
}
