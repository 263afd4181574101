/*
 * One favourite topic as content/topic/favorites lists it (ApiService.getTopicFavorites): its id,
 * title and cover, which utils.CollectionMappers turns into a cell of the favourites page.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class TopicFavoriteItemBean implements Serializable {
    private int id;
    private String title;
    private String cover;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
