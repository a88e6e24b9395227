/*
 * Creates, lists and deletes replies through HttpManager. Create and delete require a login and
 * otherwise report a null error to the listener without sending anything; listing needs neither
 * login nor token. Optional fields are added only when non-empty, so the server receives them
 * absent rather than blank.
 */
package com.velnerix.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.ReplyCreateResponse;
import com.velnerix.bean.ReplyListResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

public class ReplyEngine {

    /**
     * 创建回复
     *
     * @param context
     * @param commentID
     * @param fandReplyID
     * @param content
     * @param requestListener
     */
    public static void createReply(@NonNull Context context, @NonNull String commentID, @Nullable String fandReplyID, @NonNull String content, @Nullable OnRequestListener requestListener) {
        // When logged out the listener, if any, gets loadDataError(null) and no request is made.
        if (UserCenter.isLogin() == false) {
            //未登录
            if (requestListener != null) {
                requestListener.loadDataError(null);
            }
            return;
        }
        OkParams params = new OkParams();
        params.put("ut", Utility.getUt());
        // commentID and fandReplyID are each added only when non-empty, whatever the annotations
        // say, so either or both may be sent.
        if (!StringUtils.isEmpty(commentID)) {
            params.put("comment_id", commentID);
        }
        if (!StringUtils.isEmpty(fandReplyID)) {
            params.put("reply_id", fandReplyID);
        }
        // content is always sent, even when empty.
        params.put("content", content);

        HttpManager.loadData("post", "/replies/create", params, requestListener, ReplyCreateResponse.class);
    }

    /**
     * 获取回复列表
     *
     * @param context
     * @param commentID
     * @param maxs
     * @param page
     * @param nbr
     * @param requestListener
     */
    public static void getReplyList(@NonNull Context context, @NonNull String commentID, @Nullable String maxs, @Nullable String page, @Nullable String nbr, @Nullable OnRequestListener requestListener) {
        OkParams params = new OkParams();
        // maxs, page and nbr are each left out when null or empty.
        if (!StringUtils.isEmpty(maxs)) {
            params.put("maxs", maxs);
        }
        if (!StringUtils.isEmpty(page)) {
            params.put("page", page);
        }
        if (!StringUtils.isEmpty(nbr)) {
            params.put("nbr", nbr);
        }
        // commentID is placed in the path, e.g. "42" gives /comment/42/replies.
        String url = String.format("/comment/%s/replies", commentID);
        HttpManager.loadData("get", url, params, requestListener, ReplyListResponse.class);
    }

    /**
     * 删除回复
     *
     * @param context
     * @param replyID
     * @param requestListener
     */
    public static void deleteReply(@NonNull Context context, @NonNull String replyID, @Nullable OnRequestListener requestListener) {
        // Same login guard as createReply.
        if (UserCenter.isLogin() == false) {
            //未登录
            if (requestListener != null) {
                requestListener.loadDataError(null);
            }
            return;
        }
        OkParams params = new OkParams();
        params.put("ut", Utility.getUt());
        // The reply id goes in the path, e.g. "7" gives /replies/7/delete, with only ut in the
        // body.
        String url = String.format("/replies/%s/delete", replyID);
        HttpManager.loadData("post", url, params, requestListener, EmptyResponse.class);
    }

}
