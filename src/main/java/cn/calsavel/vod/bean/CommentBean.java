/*
 * One comment of a content's comment list (JSON id, userId, userName, replyUserName (whom a reply
 * answers, else empty), avatar, content, createdAt, likeCount, dislikeCount).
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class CommentBean implements Serializable {
    private int id;
    private long userId;
    private String userName;
    private String replyUserName;
    private String avatar;
    private String content;
    private String createdAt;
    private int likeCount;
    private int dislikeCount;

    public int getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getReplyUserName() {
        return replyUserName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }
}
