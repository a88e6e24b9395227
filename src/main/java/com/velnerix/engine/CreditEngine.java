/*
 * Fetches the current user's credit from /credit/user and formats credit values for display,
 * switching to units of ten thousand above that amount.
 */
package com.velnerix.engine;

import android.support.annotation.Nullable;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.CreditUserResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

import java.util.Locale;

public class CreditEngine {
    public static void getUserCredit(@Nullable OnRequestListener<CreditUserResponse> requestListener) {
        String ut = Utility.getUt();
        // Without a ut, params stays null and the GET is sent with no parameters.
        OkParams params = null;
        if (!StringUtils.isEmpty(ut)) {
            params = new OkParams();
            params.put("ut", ut);
        }
        HttpManager.loadData("get", "/credit/user", params, requestListener, CreditUserResponse.class);
    }

    public static String getCredit4Show(long credit) {
        float creditWan = (float) credit / 10000;
        // The test is strictly greater than 1, so 10000 shows as "10000", while 15000 gives 1.5,
        // formatted through the _common_float_format string.
        if (creditWan > 1f) {
            return String.format(Locale.getDefault(), VelnerixApp.getAppContext().getString(R.string._common_float_format), creditWan);
        }
        return String.valueOf(credit);
    }
}
