/*
 * Sends a private letter to /letters/send using the logged-in user's ut, the receiver and the
 * content.
 */
package com.velnerix.engine;

import android.content.Context;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageLetterSendResponse;
import com.velnerix.bean.UserBean;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.StringUtils;

public class LetterEngine {

    public static void sendLetterMessage(Context context, String receiver, String content,
                                         OnRequestListener requestListener) {
        // Returns silently when logged out or when receiver or content is empty; unlike the
        // comment and reply engines, the listener is not notified.
        if (!UserCenter.isLogin()
                || StringUtils.isEmpty(receiver)
                || StringUtils.isEmpty(content)) {
            return ;
        }
        OkParams params = new OkParams();
        final UserBean userBean = UserCenter.user();
        params.put("ut", userBean.ut);
        params.put("receiver", receiver);
        params.put("content", content);
        // The response is parsed as MessageLetterSendResponse.
        HttpManager.loadData("post", "/letters/send", params, requestListener, MessageLetterSendResponse.class);
    }
}
