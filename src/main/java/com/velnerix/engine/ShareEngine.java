/*
 * Reports a finished share by posting caller-built params to /users/share with no listener, so the
 * result is not handled.
 */
package com.velnerix.engine;

import android.content.Context;

import com.velnerix.bean.BaseResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;

public class ShareEngine {

    public static void shareFinish(final Context context, OkParams params) {


        HttpManager.loadData("post", "/users/share", params, null, BaseResponse.class);
    }
}
