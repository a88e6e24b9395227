/*
 * Wraps four gift requests: the user's own gifts, the full gift list, sending a gift, and a
 * ranking of top users. Each adds the ut token only when one is present; the two GET calls then
 * pass null params, while send and top always build params and add their own fields. Results are
 * parsed into the response class given per call and delivered to the optional listener.
 */
package com.velnerix.engine;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.GiftSendListResponse;
import com.velnerix.bean.GiftsListResponse;
import com.velnerix.bean.UserListResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

public class GiftEngine {

    /**
     * Limits gift_from arguments to the two constants below; send turns the value into its decimal
     * string.
     */
    @IntDef({GIFT_FROM_LIVE, GIFT_FROM_VIDEO})
    public @interface GiftFrom {
    }

    public static final int GIFT_FROM_LIVE = 1; //视频为直播
    public static final int GIFT_FROM_VIDEO = 2; //视频为视频

    public static void getOwn(@Nullable OnRequestListener<GiftsListResponse> requestListener) {
        String ut = Utility.getUt();
        OkParams params = null;
        if (!StringUtils.isEmpty(ut)) {
            params = new OkParams();
            params.put("ut", ut);
        }
        // Same token handling as the other GET, only the endpoint and response class differ.
        HttpManager.loadData("get", "/gifts/user_gifts", params, requestListener, GiftsListResponse.class);
    }

    public static void getAll(@Nullable OnRequestListener<GiftSendListResponse> requestListener) {
        String ut = Utility.getUt();
        OkParams params = null;
        if (!StringUtils.isEmpty(ut)) {
            params = new OkParams();
            params.put("ut", ut);
        }
        HttpManager.loadData("get", "/gifts/all_gifts", params, requestListener, GiftSendListResponse.class);
    }

    public static void send(@NonNull String user_id, @NonNull String gift_id, @NonNull String num, @GiftFrom int gift_from, @NonNull String from_id, @Nullable OnRequestListener<EmptyResponse> requestListener) {
        OkParams params = new OkParams();
        String ut = Utility.getUt();
        if (!StringUtils.isEmpty(ut)) {
            params.put("ut", ut);
        }
        params.put("user_id", user_id);
        params.put("gift_id", gift_id);
        params.put("num", num);
        // gift_from goes out as text, e.g. GIFT_FROM_VIDEO becomes "2".
        params.put("gift_from", String.valueOf(gift_from));
        params.put("from_id", from_id);
        HttpManager.loadData("post", "/gifts/send_gift", params, requestListener, EmptyResponse.class);
    }

    /**
     * page and nbr are sent as the given strings; unlike the two list calls this uses POST.
     */
    public static void top(@NonNull String user_id,  @NonNull String page, @NonNull String nbr, @Nullable OnRequestListener<UserListResponse> requestListener) {
        OkParams params = new OkParams();
        String ut = Utility.getUt();
        if (!StringUtils.isEmpty(ut)) {
            params.put("ut", ut);
        }
        params.put("user_id", user_id);
        params.put("page", page);
        params.put("nbr", nbr);
        HttpManager.loadData("post", "/gifts/top_users", params, requestListener, UserListResponse.class);
    }
}
