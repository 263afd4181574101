/*
 * The answer to posting a comment: the new comment's id.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class MovieCommentPostData implements Serializable {
    private int id;

    public int getId() {
        return id;
    }
}
