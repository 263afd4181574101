/*
 * Body of a new comment: its text, the comment it answers (parentId, rootId; 0 for a top-level
 * comment) and a request id that makes a resend harmless (JSON content, parentId, rootId,
 * requestId).
 */
package cn.calsavel.vod.netservice.dto;

public class MovieCommentCreateBody {
    public final String content;
    public final int parentId;
    public final int rootId;
    public final String requestId;

    public MovieCommentCreateBody(String content, int parentId, int rootId, String requestId) {
        this.content = content;
        this.parentId = parentId;
        this.rootId = rootId;
        this.requestId = requestId;
    }
}
