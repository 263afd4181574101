/*
 * The rows of a comment list (the portrait comment sheet and the landscape comment drawer): each
 * CommentBean shows its author (with "回复 @name" for a reply), its text, its time and the reply,
 * like and dislike buttons with their counts. The three buttons are registered as child clicks, so
 * the host's OnItemChildClickListener tells them apart by view id; a long press on the row reaches
 * the host's OnItemLongClickListener (the comment menu).
 */
package cn.calsavel.vod.ui.play;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import app.media.CountFormatter;
import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.CommentBean;

public class CommentAdapter extends BaseQuickAdapter<CommentBean, BaseViewHolder> {

    public CommentAdapter(Context context) {
        super(R.layout.item_short_drama_comment);
        addChildClickViewIds(R.id.btnReply, R.id.btnLike, R.id.btnDislike);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CommentBean comment) {
        String author = comment.getUserName();
        if (!TextUtils.isEmpty(comment.getReplyUserName())) {
            author += " 回复 @" + comment.getReplyUserName();
        }
        holder.setText(R.id.tv_comment_user, author)
                .setText(R.id.tv_comment_content, comment.getContent())
                .setText(R.id.tv_comment_time, comment.getCreatedAt())
                .setText(R.id.btnLike, "赞 " + CountFormatter.format(comment.getLikeCount()))
                .setText(R.id.btnDislike, "踩 " + CountFormatter.format(comment.getDislikeCount()));
    }
}
