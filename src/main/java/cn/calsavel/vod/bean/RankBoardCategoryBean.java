/*
 * Holds a ranking category's id and name; getName never returns null and gives "" instead.
 */
package cn.calsavel.vod.bean;

public class RankBoardCategoryBean {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
