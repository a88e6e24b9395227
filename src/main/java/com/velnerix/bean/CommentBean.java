/*
 * Comment record with its author, an optional video and product, and its replies. Two comments are
 * considered the same comment when their comment_id values match.
 */
package com.velnerix.bean;

import java.util.List;

public class CommentBean {

    public static final String GIFT = "gift";
    public static final String COMMENT = "comment";
    public static final int DEFAULT_REPLY_COUNT_4_SHOW = 3;

    /**
     *  {
     num; 评论类型id（1文字、2视频评论）
     content;评论内容
     createdTime; 评论时间
     author; 评论作者--user_id、头像、showname
     comment_id; 评论主键ID
     video; 若该评论回复视频，此为该视频
     liked; 是否赞过
     like; 点赞数、/
     reply; 回复数
     replies; 返回类型看type
     }
     */

    public String comment_id;
    /**
     * Starts as COMMENT. GIFT is the other kind named by this class.
     */
    public String type = COMMENT;
    public int num;
    public String content;
    public String createdTime;
    public double create_at;
    public UserBean author;
    public UserBean from_user;//暂时没有 预留字段
    public MediaBean video;
    public String liked;
    public String like;
    public String reply;

    public List<ReplyBean> replies;

    public BaseProductBean product;

    /**
     * Number of replies to display, starting at DEFAULT_REPLY_COUNT_4_SHOW, which is 3.
     */
    public int replyCount4Show = DEFAULT_REPLY_COUNT_4_SHOW;



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentBean that = (CommentBean) o;

        // Every field except comment_id is ignored. Two comments whose ids are both null compare
        // equal.
        return comment_id != null ? comment_id.equals(that.comment_id) : that.comment_id == null;

    }
}
