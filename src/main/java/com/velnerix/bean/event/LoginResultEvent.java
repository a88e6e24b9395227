/*
 * Reports a login (registration) result in isSuccess and, optionally, an int code naming which
 * screen action started the login, drawn from the constants below.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

/**
 * 登录（注册）结果 Event
 */
public class LoginResultEvent extends BaseEvent {
    /**
     * Codes 1 to 15 below each name one action and none repeats; ALL, at 16, lies above that whole
     * range.
     */
    public static final int ALL =16;
    public static final int VIDEODETAILSATY_DOCOMMENT = 1;  // 显示评论输入框
    public static final int VIDEODETAILSATY_DOCOLLECT = 2;  // 收藏
    public static final int PERSONALHOMEPAGEFRAGMENT_DOFOLLOW = 3;  // 关注
    public static final int GameDetailVideoList_DoAttention = 4;  // 关注
    public static final int VideoDetailComment_DoLove = 5;  // 评论点赞
    public static final int UserItem_DoAttention = 6;  // 关注
    public static final int VideoItem_DoLove = 7;  // 视频点赞
    public static final int PERSONALHOMEPAGEFRAGMENT_DOEDIT = 8;  //编辑个人主页
    public static final int VideoDetailsaty_DoFollow = 9;// 关注
    public static final int VideoDetailsaty_DoSubscribe = 10;// 订阅
    public static final int VideoDetailsaty_DoLike = 11;// 喜欢
    public static final int VideoDetailsaty_SubmitComment = 12;// 提交评论
    /**
     * Listed out of numeric order, since 13 and 14 follow it, so a new code must avoid every value
     * from 1 to 16 to stay unique.
     */
    public static final int Dynamic_DoLike = 15;// 动态点赞
    public static final int LiveRoom_SendDanmu = 13;// 发送弹幕
    public static final int LiveRoom_SendChat = 14;// 发送文字评论

    /**
     * String constant spelled the same as the int field below.
     */
    public static final String LOGIN_RESULT_CALLBACK = "login_result_callback";

    /**
     * Left at 0 by the one-argument constructor, a value that no action code above uses.
     */
    public int login_result_callback;

    public LoginResultEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public LoginResultEvent(boolean isSuccess, int login_result_callback) {
        this.isSuccess = isSuccess;
        this.login_result_callback = login_result_callback;
    }
}
