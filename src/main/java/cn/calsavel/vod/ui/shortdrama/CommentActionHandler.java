/*
 * Adapts the comment menu's callbacks onto a LandscapeCommentPanel: a reply opens the panel's
 * reply dialog for that comment and author, and a deletion resets the panel to page 1 and reloads.
 */
package cn.calsavel.vod.ui.shortdrama;

import cn.calsavel.vod.bean.CommentBean;

public class CommentActionHandler implements CommentActions.ActionCallback {

    public final LandscapeCommentPanel panel;

    public CommentActionHandler(LandscapeCommentPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onReply(CommentBean bean) {
        panel.showReplyDialog(bean.getId(), bean.getUserName());
    }

    @Override
    public void onDeleted() {
        panel.page = 1;
        panel.loadComments();
    }
}
