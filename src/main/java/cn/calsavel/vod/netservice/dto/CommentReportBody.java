/*
 * Body of a comment report: the reason type (e.g. "other") and the user's text (JSON reasonType,
 * reason).
 */
package cn.calsavel.vod.netservice.dto;

public class CommentReportBody {
    public final String reasonType;
    public final String reason;

    public CommentReportBody(String reasonType, String reason) {
        this.reasonType = reasonType;
        this.reason = reason;
    }
}
