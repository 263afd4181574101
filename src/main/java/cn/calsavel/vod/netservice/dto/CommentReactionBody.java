/*
 * Body of a comment reaction: value 1 likes, -1 dislikes (JSON {"value": n}).
 */
package cn.calsavel.vod.netservice.dto;

public class CommentReactionBody {
    public final int value;

    public CommentReactionBody(int value) {
        this.value = value;
    }
}
