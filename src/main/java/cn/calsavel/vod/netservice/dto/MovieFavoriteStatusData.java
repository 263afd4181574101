/*
 * Whether the user has this content (or topic) among the favourites (JSON favorited).
 */
package cn.calsavel.vod.netservice.dto;

public class MovieFavoriteStatusData {
    private boolean favorited;

    public boolean getFavorited() {
        return favorited;
    }
}
