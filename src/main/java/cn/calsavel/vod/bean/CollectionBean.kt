/*
 * One cell of the favourites page (CollectionPageFragment), made by utils.CollectionMappers: type
 * 1 is a favourite movie (vod holds it, to hand to the player) and 3 a favourite topic (vod is
 * null); movie carries the id, title and cover the cell shows; selected is the edit-mode choice.
 */
package cn.calsavel.vod.bean

import java.io.Serializable

class CollectionBean(val type: Int, val movie: VodBean, val vod: VodBean?) : Serializable {
    var selected = false
}
