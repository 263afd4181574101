/*
 * Connects the long-press menu in CommentActions back to a CommentSheetDialog: reply opens its
 * input dialog, and a delete resets it to page 1 and reloads.
 */
package cn.calsavel.vod.ui.shortdrama;

import cn.calsavel.vod.bean.CommentBean;

class ReplyCallback implements CommentActions.ActionCallback {
    private final CommentSheetDialog sheet;

    ReplyCallback(CommentSheetDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onReply(CommentBean comment) {
        sheet.showReplyDialog(comment.getId(), comment.getUserName());
    }

    @Override
    public void onDeleted() {
        sheet.page = 1;
        sheet.loadComments();
    }
}
