/*
 * Stand-in for the Sina Weibo SDK (not available): what the sharing activity implements to get Weibo's answer.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
