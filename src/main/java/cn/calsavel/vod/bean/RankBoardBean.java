/*
 * Holds one ranking board's settings: its category, metric, target, time range and display fields.
 * Every String getter turns a null field into an empty string, so callers can use the results
 * without null checks, and getDisplayName also falls back to getName.
 */
package cn.calsavel.vod.bean;

public class RankBoardBean {
    private long id;
    private long contentCategoryId;
    private String contentCategoryName;
    private String metricType;
    private String targetType;
    private String timeRange;
    private String displayUnit;
    private String displayName;
    private String icon;
    private String name;
    private String description;
    private String customDisplayName;
    private String scopeLabel;
    private int sort;
    private boolean enabled;
    private int displayLimit;

    public long getContentCategoryId() {
        return contentCategoryId;
    }

    public String getContentCategoryName() {
        return contentCategoryName == null ? "" : contentCategoryName;
    }

    public String getCustomDisplayName() {
        return customDisplayName == null ? "" : customDisplayName;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public int getDisplayLimit() {
        return displayLimit;
    }

    /**
     * An empty or null displayName falls back to getName(), which itself maps null to "". With
     * displayName "" and name "Top" the result is "Top", and with both null it is "". A
     * whitespace-only displayName is kept as it is, because only length 0 counts as empty.
     */
    public String getDisplayName() {
        return displayName == null || displayName.length() == 0 ? getName() : displayName;
    }

    public String getDisplayUnit() {
        return displayUnit == null ? "" : displayUnit;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public long getId() {
        return id;
    }

    public String getMetricType() {
        return metricType == null ? "" : metricType;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getScopeLabel() {
        return scopeLabel == null ? "" : scopeLabel;
    }

    public int getSort() {
        return sort;
    }

    public String getTargetType() {
        return targetType == null ? "" : targetType;
    }

    public String getTimeRange() {
        return timeRange == null ? "" : timeRange;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
