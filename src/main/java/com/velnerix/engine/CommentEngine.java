/*
 * Deletes a comment by id with a POST to Url.COMMENT_DELETE carrying the user's ut and the
 * comment_id, and reports the outcome to the optional listener.
 */
package com.velnerix.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.network.Url;
import com.velnerix.util.Utility;

public class CommentEngine {

    public static void deleteComment(@NonNull Context context, @NonNull String id,
                                     @Nullable OnRequestListener requestListener) {
        // When logged out no request is sent; the listener, if present, gets loadDataError with a
        // null throwable, so handlers must accept null.
        if (UserCenter.isLogin() == false) {
            //未登录
            if (requestListener != null) {
                requestListener.loadDataError(null);
            }
            return;
        }

        OkParams params = new OkParams();
        params.put("ut", Utility.getUt());
        params.put("comment_id", id);
        HttpManager.loadData("post", Url.COMMENT_DELETE, params, requestListener, EmptyResponse.class);
    }

}
