/*
 * Sends an account-binding request to /users/binding and, on the default path, updates the cached
 * user and posts a BindingResultEvent on the default EventBus. The four-argument binding wraps the
 * five-argument one with a listener that sets the matching binding flag, stores the user back
 * through UserCenter.Login, then calls notifyBidingResult for success, failure and network error
 * alike. Request parameters combine the platform, openid and token with the current user's ut and
 * user_id, so a user must already be held by UserCenter before either overload is called.
 */
package com.velnerix.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.event.BindingResultEvent;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 绑定引擎
 */
public class BindingEngine {

    public void binding(final @NonNull Context context, final @NonNull AuthPlatform platform, final String openid, final String token) {
        binding(context, platform, openid, token, new OnRequestListener() {
            @Override
            public void loadDataSuccess(Object data) {
                // The cast assumes the listener receives an EmptyResponse, which matches the class
                // handed to HttpManager.loadData in the overload below.
                EmptyResponse response = (EmptyResponse) data;
                if (response != null) {
                    boolean result = response.isSuccess();
                    if (result) { //成功
                        UserBean userBean = UserCenter.user();
                        // Platforms without a case leave the user unchanged, but the user is still
                        // saved and the result still posted.
                        switch (platform) {
                            case weixin:
                                userBean.binding.weixin = true;
                                break;
                            case qq:
                                userBean.binding.qq = true;
                                break;
                            case phone:
                                userBean.binding.phone = true;
                                // For phone binding the openid argument carries the phone number,
                                // so it is also stored as the user's phone.
                                userBean.phone = openid;
                                break;
                        }
                        // Pushes the modified user back into UserCenter so later reads of
                        // UserCenter.user() see the new binding flag.
                        UserCenter.Login(context, userBean, true);
                    }
                    // Runs for both outcomes of a non-null response; the server errmsg is passed
                    // on and is replaced by a generated text only on success or when it is empty.
                    notifyBidingResult(context, result, response.errmsg, platform);
                } else {
                    notifyBidingResult(context, false, null, platform);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                notifyBidingResult(context, false, null, platform);
            }
        });
    }

    public void binding(final @NonNull Context context, final @NonNull AuthPlatform platform, final String openid, final String token, final @NonNull OnRequestListener requestListener) {

        HttpManager.loadData("post", "/users/binding", getParams(context, platform, openid, token), requestListener, EmptyResponse.class);
    }

    private OkParams getParams(Context context, AuthPlatform platform, String openid, String token) {
        return HttpManager.getBindPhoneParams(platform, openid, token, UserCenter.user().ut, UserCenter.user().user_id);
    }

    private void notifyBidingResult(Context context, boolean success, String message, AuthPlatform authPlatform) {
        // A server message survives only on failure with non-empty text; otherwise a localized
        // text is built, e.g. the _bind_text string, then the QQ name, then the _text_success
        // string.
        if (success || TextUtils.isEmpty(message)) {
            String authName = "";
            switch (authPlatform) {
                case qq:
                    authName = context.getString(R.string._text_qq);
                    break;
                case weixin:
                    authName = context.getString(R.string._text_wxfriend);
                    break;
                case phone:
                    authName = context.getString(R.string._text_phone);
                    break;
            }
            String successOrFail = context.getString(success ? R.string._text_success : R.string._text_failure);
            message = context.getString(R.string._bind_text) + authName + successOrFail;
        }

        // The outcome reaches callers only through this event, since binding itself returns
        // nothing.
        EventBus.getDefault().post(new BindingResultEvent(success, message, authPlatform));
    }
}
