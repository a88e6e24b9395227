/*
 * Reports the result of a collect, like or subscribe action on a video, or its cancellation, as a
 * type code plus isSuccess.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class OptVideoResultEvent extends BaseEvent {

    /***
     * 类型：收藏
     */
    public static final int Type_Collect_Submit = 0;
    /***
     * 类型：取消收藏
     */
    public static final int Type_Collect_Cancel = 1;
    /***
     * 类型：点赞
     */
    public static final int Type_Like_Submit = 2;
    /***
     * 类型：取消点赞
     */
    public static final int Type_Like_Cancel = 3;
    /***
     * 类型：订阅
     */
    public static final int Type_Sub_Submit = 4;
    /***
     * 类型：取消订阅
     */
    public static final int Type_Sub_Cancel = 5;

    /**
     * Even codes (0, 2, 4) submit and odd codes (1, 3, 5) cancel, so type 3 with isSuccess false
     * means a like cancel failed; the constructor does not check the range.
     */
    public int type;

    public OptVideoResultEvent(int type, boolean isSuccess) {
        this.type = type;
        this.isSuccess = isSuccess;
    }
}
