/*
 * Holds one configuration option with an id, name, day limit, required points, sort order, status
 * and a custom flag. The snake_case fields are reached through camelCase getters and setters, and
 * is_custom is stored as an int that isCustom reads as a boolean.
 */
package cn.calsavel.vod.bean;

public class RequestMovieConfigBean {
    private int id;
    private String name;
    private int day_limit;
    private int points_required;
    private int sort;
    private int status;
    private int is_custom;

    /**
     * Only the exact value 1 counts as custom, so 0, 2 or -1 all give false, while getIsCustom
     * still returns the raw number.
     */
    public boolean isCustom() {
        return is_custom == 1;
    }

    public void setIsCustom(int is_custom) {
        this.is_custom = is_custom;
    }

    public int getIsCustom() {
        return is_custom;
    }

    public int getDayLimit() {
        return day_limit;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPointsRequired() {
        return points_required;
    }

    public int getSort() {
        return sort;
    }

    public int getStatus() {
        return status;
    }

    public void setDayLimit(int day_limit) {
        this.day_limit = day_limit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointsRequired(int points_required) {
        this.points_required = points_required;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
