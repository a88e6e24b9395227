package com.velnerix.bean;

/**
 * status carries the outcome. For the live list, 0 means no change and so no refresh, 1 means the
 * live was closed, and 2 means it never started.
 */
public class EmptyResponse extends BaseResponse {

    /*
    status;0 (间隔时间内直播列表没有更新0，跳过刷新) 刷新直播列表返回结果
    2 (没有发起直播)
    1(直播已经关闭)
     */
}
