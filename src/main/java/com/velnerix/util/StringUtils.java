/*
 * Small text helpers: an emptiness check and a whole-text underline.
 */
package com.velnerix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        // True for null as well as for a zero-length text.
        return TextUtils.isEmpty(str);
    }

    /**
     * The whole text underlined.
     */
    public static CharSequence addUnderline(CharSequence text) {
        SpannableString ss = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE leaves text later inserted at either end without the underline.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
