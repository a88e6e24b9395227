/*
 * Limits an EditText by a weighted length in which ASCII characters count 1 and other characters
 * count 2, and can enable a separate view only once that length reaches a minimum. Both limits
 * share one LengthTextWatcher, created lazily by whichever setter runs first and attached once. On
 * each edit, afterTextChanged updates the enabled view and then trims any overflow next to the
 * cursor.
 */
package com.velnerix.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 类说明 文本编辑控件限制的类
 */
public class WXEditText extends EditText {

    /**
     * Zero means no limit for either field; the watcher ignores limits that are not positive.
     */
    private int minLength = 0;
    private int maxLength = 0;
    private LengthTextWatcher watcher;

    /**
     * Skips work when the value is unchanged; the new maximum applies from the next text change,
     * so text already present is not trimmed at once.
     */
    public void setMaxLength(int maxLength) {
        if (this.maxLength != maxLength) {
            this.maxLength = maxLength;

            if (watcher == null) {
                watcher = new LengthTextWatcher(this, maxLength);
                this.addTextChangedListener(watcher);
            } else {
                watcher.setMaxLength(maxLength);
            }
        }
    }

    public WXEditText(Context context) {
        super(context);
    }

    public WXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WXEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reuses the watcher if setMaxLength already created it, so both limits run in the same
     * afterTextChanged pass.
     */
    public void setLengthLimitEnableView(View limitEnableView, int minLength) {
        this.minLength = minLength;
        if (watcher == null) {
            watcher = new LengthTextWatcher(this, maxLength);
            this.addTextChangedListener(watcher);
        }
        watcher.setLengthLimitEnableView(limitEnableView, minLength);
    }

    class LengthTextWatcher implements TextWatcher {

        private View mLimitView;
        private EditText mEditText;
        private int mLimitLength;
        private int mMaxLength;

        public LengthTextWatcher(EditText edittext, int maxLength) {
            this.mMaxLength = maxLength;
            this.mEditText = edittext;
        }

        public void setMaxLength(int maxLength) {
            this.mMaxLength = maxLength;
        }

        public void setLengthLimitEnableView(View limitView, int limitLength) {
            this.mLimitView = limitView;
            this.mLimitLength = limitLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Enables the view at weight >= limit; with limit 4, "中文" (weight 4) enables it and
            // "abc" (weight 3) disables it.
            if (mLimitLength > 0 && mLimitView != null) {
                int len = length(s.toString());
                mLimitView.setEnabled(len >= mLimitLength);
            }

            // The delete inside the trim fires afterTextChanged again, which re-runs the enable
            // check on the shortened text.
            if (mMaxLength > 0) {
                subSequenceMoreThanMax(s);
            }
        }

        // Drops characters before the cursor until the weighted length fits the limit
        private void subSequenceMoreThanMax(Editable s) {
            int deleteStart = 0;
            int weightedLength = length(s.toString());
            if (weightedLength > this.mMaxLength) {
                // n counts UTF-16 chars dropped from the end until the remainder fits; with max 4
                // and "ab中文" (weight 6), dropping "文" leaves weight 4, so n is 1.
                int n = 0;
                int len = s.length();
                while (weightedLength > mMaxLength && n < len) {
                    String text = s.subSequence(0, len - (++n)).toString();
                    weightedLength = length(text);
                }
                // That same count is removed just before the cursor rather than at the end, so the
                // text near the cursor is cut; the start is clamped at 0.
                deleteStart = mEditText.getSelectionEnd() - n;
                deleteStart = (deleteStart >= 0) ? deleteStart : 0;
                // Keeps a surrogate pair whole at either end of the deleted range.
                if (deleteStart > 0 && Character.isLowSurrogate(s.charAt(deleteStart)) && Character.isHighSurrogate(s.charAt(deleteStart - 1))) {
                    deleteStart--;
                    n++;
                }
                if (deleteStart + n < s.length() && Character.isLowSurrogate(s.charAt(deleteStart + n)) && Character.isHighSurrogate(s.charAt(deleteStart + n - 1))) {
                    n++;
                }
                s.delete(deleteStart, deleteStart + n);
            }
        }
    }

    private static final int ASCII_UPPER_LIMIT = 128;

    // Non-ASCII characters count twice
    public static int length(String str) {
        // Null counts as 0; each UTF-16 unit adds 1, plus 1 more when non-ASCII, so an emoji
        // stored as a surrogate pair weighs 4.
        int valueLength = 0;
        if (str == null)
            return 0;

        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char onechar = chars[i];
            valueLength++;
            if (!isLetter(onechar)) {
                valueLength++;
            }
        }

        return valueLength;
    }

    public static boolean isLetter(char c) {
        // Integer division by 128 is 0 only for chars 0 to 127, which is the ASCII range.
        return ((c) / (ASCII_UPPER_LIMIT)) == 0;
    }

}
