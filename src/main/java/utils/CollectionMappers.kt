/*
 * Turns the favourites endpoints' items into the favourites page's cells (CollectionBean): a
 * favourite movie keeps its VodBean for the player; a favourite topic becomes a cell of type 3
 * whose movie holds only the topic's id, title and cover.
 */
package utils

import cn.calsavel.vod.bean.CollectionBean
import cn.calsavel.vod.bean.TopicFavoriteItemBean
import cn.calsavel.vod.bean.VodBean

object CollectionMappers {
    fun fromVod(vod: VodBean): CollectionBean = CollectionBean(1, vod, vod)

    fun fromTopic(topic: TopicFavoriteItemBean): CollectionBean {
        val movie = VodBean()
        movie.setId(topic.id)
        movie.setVodName(topic.title)
        movie.setVodImgUrl(topic.cover)
        return CollectionBean(3, movie, null)
    }
}
