package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

/**
 * Has no constructor. Fields are assigned directly and start as null and false.
 */
public class WXAuthEvent extends BaseEvent {
    /**
     * 用来标志请求授权是否来源于微信
     */
    public String state;
    /***
     * errCode	    等于 0 成功
     * errCode	    等于 -2 用户取消
     * code	        用户换取access_token的code，仅在ErrCode为0时有效
     */
    public String code;

    /** The user's WeChat openid that came with the code (the partner login's openid). */
    public String openid;

    /**
     * 用户是否主动取消授权（即点了微信授权页的“取消”）
     */
    public boolean isUserCancelled;
}
