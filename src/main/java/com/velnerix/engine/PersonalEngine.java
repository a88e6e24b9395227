/*
 * Provides helpers for personal pages: masking an 11-character phone for display, checking a phone
 * string against a pattern, and opening the following/fans screen as a plugin activity.
 */
package com.velnerix.engine;

import android.content.Context;
import android.support.annotation.IntDef;

import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.PersonFansAndIdolAty;
import com.velnerix.util.StringUtils;

import java.util.regex.Pattern;

public class PersonalEngine {
    /**
     * 个人页面Fans
     */
    @IntDef({INDEX_ATTENTION, INDEX_FANS})
    public @interface FansIndex{}

    public static final int INDEX_ATTENTION = 0;
    public static final int INDEX_FANS = 1;

    /**
     * 电话
     * @param phone
     * @return
     */
    public static String getPhone4Show(String phone) {
        String tipStr = "";
        // Only 11-character phones are masked; any other length, null or empty yields an empty
        // string. Example: 13812345678 becomes a tab followed by (13812****78), keeping the first
        // five and last two characters.
        if (!StringUtils.isEmpty(phone) && phone.length() == 11) {
            StringBuilder builder = new StringBuilder("\t(");
            builder.append(phone.substring(0, 5));
            builder.append("****");
            builder.append(phone.substring(9, 11)).append(")");
            tipStr = builder.toString();
        }
        return tipStr;
    }

    /**
     * 验证手机号码
     * @param phone
     */
    public static boolean verifyingPhoneNo(String phone) {
        // Matches a 1 followed by exactly ten digits; Pattern.matches throws on null input.
        return Pattern.matches("^1[\\d]{10}$", phone);
    }

    /**
     * 进入个人页面
     *
     * @param context
     * @param current_item 0 表示关注 1 表示粉丝
     * @param userID
     * @param userName
     * @param attentionNum
     * @param fansNum
     */
    public static void gotoFansPage(Context context, @PersonalEngine.FansIndex int current_item, String userID, String userName, int attentionNum, int fansNum) {
        // The context must be a BasePluginFragmentActivity, because it is cast to start the
        // intent; any other context throws ClassCastException.
        WXIntent intent = new WXIntent(HomeAty.PACKAGE_NAME, PersonFansAndIdolAty.class);
        intent.putExtra("userId", userID);
        intent.putExtra("nickname", userName);
        intent.putExtra("current_item", current_item);

        //关注数目
        intent.putExtra("attention_num", attentionNum);
        //粉丝数目
        intent.putExtra("fans_num", fansNum);

        ((BasePluginFragmentActivity)context).startPluginActivity(intent);
    }
}
