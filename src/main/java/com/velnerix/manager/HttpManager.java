/*
 * Wraps one shared OkHttp client for the backend, and entryPoint() has to succeed first. It stores
 * the API base in sEntryPoint and the danmu address in sDanmu. loadData() then turns any url that
 * starts with "/" into a full address on that base and adds the logged-in user's ut. Each static
 * get...Params helper builds an OkParams with the field names of one request, and OkParams drops
 * null values, so a null argument leaves its field out.
 */
package com.velnerix.manager;

import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.EntryPointResponse;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.network.OkHttp;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Entry to the backend: entryPoint() fetches the API and danmu addresses, loadData() calls the API.
 */
public class HttpManager {

    /**
     * Request kinds that entryPoint and loadData pass to OkHttp.requestNetwork unchanged as its
     * method argument.
     */
    public static final String GET = "get";
    public static final String POST = "post";
    public static final String GET_JSON = "get_json";
    public static final String POST_JSON = "post_json";
    public static final String PUT_JSON = "put_json";

    /**
     * Lint checks that an argument marked HttpMethod is one of these five constants; with SOURCE
     * retention the annotation is not kept in class files.
     */
    @StringDef({GET, POST, GET_JSON, POST_JSON, PUT_JSON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpMethod {
    }

    /**
     * Setting: the bootstrap address that answers with EntryPointResponse.
     */
    public static String sEntryPointUrl = "http://127.0.0.1:8080/entrypoint";
    /**
     * API base address, ending with "/"; empty until entryPoint() succeeds.
     */
    public static String sEntryPoint;
    /**
     * Danmu websocket base address.
     */
    public static String sDanmu;

    /**
     * Loads sEntryPoint and sDanmu. The listener gets the response's status and errmsg; a success
     * without an entry point counts as an error.
     */
    public static void entryPoint(final OnRequestListener<EmptyResponse> listener) {
        OkHttp.getInstance().requestNetwork(GET, sEntryPointUrl, null, new OnRequestListener<EntryPointResponse>() {
            @Override
            public void loadDataSuccess(EntryPointResponse response) {
                // Only a successful response changes the addresses, and earlier values are kept
                // otherwise. A failed response still reaches the caller's loadDataSuccess with its
                // status and errmsg, so callers must check the status.
                if (response.isSuccess()) {
                    if (response.data == null || TextUtils.isEmpty(response.data.entrypoint)) {
                        // This calls the anonymous listener's own loadDataError, which forwards to
                        // the caller's listener; the return keeps loadDataSuccess from being
                        // called as well.
                        loadDataError(new IOException("no entrypoint"));
                        return;
                    }
                    String entryPoint = response.data.entrypoint;
                    // Adds a trailing slash so loadData can join by dropping the path's leading
                    // slash: an entry point "base/v1" becomes "base/v1/", and "/comments/delete"
                    // then becomes "base/v1/comments/delete".
                    sEntryPoint = entryPoint.endsWith("/") ? entryPoint : entryPoint + "/";
                    sDanmu = response.data.danmu;
                }
                EmptyResponse result = new EmptyResponse();
                result.status = response.status;
                result.errmsg = response.errmsg;
                listener.loadDataSuccess(result);
            }

            @Override
            public void loadDataError(Throwable t) {
                listener.loadDataError(t);
            }
        }, EntryPointResponse.class);
    }

    /**
     * A url starting with "/" is a path on sEntryPoint and carries the logged-in user's ut unless
     * params hold one; any other url is used as it is.
     */
    public static <T extends BaseResponse> void loadData(@HttpMethod String method, String url, OkParams params,
                                                         OnRequestListener<T> listener, Class<T> clazz) {
        // Created here so the ut can still be added when the caller passes no parameters.
        if (params == null) {
            params = new OkParams();
        }
        if (url.startsWith("/")) {
            url = sEntryPoint + url.substring(1);
            // containsKey is false for an empty value, so a caller's ut of "" is replaced by the
            // logged-in user's ut, while a non-empty one is kept.
            if (UserCenter.isLogin() && !params.containsKey("ut")) {
                params.put("ut", UserCenter.user().ut);
            }
        }
        OkHttp.getInstance().requestNetwork(method, url, params, listener, clazz);
    }

    /**
     * Same single ut field as the two helpers below.
     */
    public static OkParams getEmptyParams(String ut) {
        return new OkParams("ut", ut);
    }

    public static OkParams getRefreshTokenParams(String ut) {
        return new OkParams("ut", ut);
    }

    public static OkParams getDeleteVideoParams(String ut) {
        return new OkParams("ut", ut);
    }

    /**
     * The platform is sent as the enum constant's name.
     */
    public static OkParams getPartnerLoginParams(AuthPlatform platform, String token, String openid) {
        OkParams params = new OkParams("platform", platform.name());
        params.put("access_token", token);
        params.put("openid", openid);
        return params;
    }

    public static OkParams getBindPhoneParams(AuthPlatform platform, String openid, String token, String ut, String userId) {
        OkParams params = new OkParams("platform", platform.name());
        params.put("openid", openid);
        params.put("token", token);
        params.put("ut", ut);
        params.put("user_id", userId);
        return params;
    }

    public static OkParams getFollowParams(String ut, String followId, String userId) {
        OkParams params = new OkParams("ut", ut);
        params.put("follow_id", followId);
        params.put("user_id", userId);
        return params;
    }

    public static OkParams getCollectSubmitVideoParams(String ut, String videoId, String userId) {
        OkParams params = new OkParams("ut", ut);
        params.put("video_id", videoId);
        params.put("user_id", userId);
        return params;
    }

    public static OkParams getCommonMaxsListParams(String maxs, String nbr, String ut) {
        OkParams params = new OkParams("maxs", maxs);
        params.put("nbr", nbr);
        params.put("ut", ut);
        return params;
    }

    public static OkParams getSearchListParams(String type, String keyword) {
        OkParams params = new OkParams("type", type);
        params.put("q", keyword);
        return params;
    }

    /**
     * reportType is sent as its decimal string, since OkParams holds only strings.
     */
    public static OkParams getReportVideoParams(String videoId, String videoType, int reportType, String content) {
        OkParams params = new OkParams("video_id", videoId);
        params.put("video_type", videoType);
        params.put("report_type", String.valueOf(reportType));
        params.put("content", content);
        return params;
    }
}
