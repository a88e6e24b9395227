/*
 * An EditText that trims typed text to a maximum weighted length, where each char below 128 counts
 * one unit and any other char counts two. A single inner TextWatcher does the work. It can also
 * enable a view once the text reaches a minimum, but it reports no status.
 */
package com.velnerix.weiget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 可限制字数的编辑框
 */
public class WXEditText extends EditText {
    /**
     * Chars whose value divided by this is 0, that is values 0 to 127, count as one unit.
     */
    private static final int ASCII_UPPER_LIMIT = 128;
    private LengthTextWatcher watcher;
    private int minLength = 0;
    private int maxLength = 0;

    public WXEditText(Context context) {
        super(context);
    }

    public WXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WXEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxLength(int maxLength) {
        // Repeating the current value does nothing, and a first call with 0 creates no watcher.
        if (this.maxLength != maxLength) {
            this.maxLength = maxLength;
            // The watcher is created and registered once; later calls only update its limit.
            if (watcher == null) {
                watcher = new LengthTextWatcher(this, maxLength);
                addTextChangedListener(watcher);
            } else {
                watcher.setMaxLength(maxLength);
            }
        }
    }

    /**
     * Needs the watcher, so a prior setMaxLength with a nonzero value must have run.
     */
    public void setLengthLimitEnableView(View limitView, int minLength) {
        this.minLength = minLength;
        watcher.setLengthLimitEnableView(limitView, minLength);
        addTextChangedListener(watcher);
    }

    /**
     * 获得字符串的长度，ASCII字符计为1位，其他字符计为2位
     *
     * @param str
     * @return 长度
     */
    public static int length(String str) {
        // Example: "a中" gives 1 + 2 = 3. Each surrogate half adds 2, so one such character counts
        // 4.
        int len = 0;
        if (str == null) {
            len = 0;
        } else {
            final char[] c = str.toCharArray();
            for (int i = 0; i < c.length; i++) {
                len++;
                if (!isLetter(c[i])) {
                    len++;
                }
            }
        }
        return len;
    }

    /**
     * 判断是否为ASCII字符
     *
     * @param c
     * @return
     */
    public static boolean isLetter(char c) {
        // A char is unsigned, so division by 128 yields 0 exactly for values 0 to 127.
        return c / ASCII_UPPER_LIMIT == 0;
    }

    class LengthTextWatcher implements TextWatcher {
        private int mMaxLength;
        private View mLimitView;
        private int mLimitLength;
        private EditText mEditText;

        public LengthTextWatcher(EditText editText, int maxLength) {
            mMaxLength = maxLength;
            mEditText = editText;
        }

        public void setMaxLength(int maxLength) {
            mMaxLength = maxLength;
        }

        public void setLengthLimitEnableView(View limitView, int limitLength) {
            mLimitView = limitView;
            mLimitLength = limitLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The view is enabled only while the weighted length is at least the minimum; both a
            // positive minimum and a view are required.
            if (mLimitLength > 0 && mLimitView != null) {
                int limitLength = length(editable.toString());
                mLimitView.setEnabled(limitLength >= mLimitLength);
            }
            if (mMaxLength > 0) {
                subSequenceMoreThanMax(editable);
            }
        }

        private void subSequenceMoreThanMax(Editable mTextEditable) {
            int deleteStart = 0;
            // 获取当前字符串长度（ASCII字符计为1位，其他字符计为2位）
            int length = length(mTextEditable.toString());

            // 如果当前字符串长度大于指定长度，计算需要删除的字符数，并从光标前删除
            if (length > mMaxLength) {
                int offset = 0;
                int end = mTextEditable.length();
                // Counts the trailing chars to drop for the text to fit. With a maximum of 3 and
                // "ab中" (weight 4), one step leaves "ab" (weight 2), so offset is 1.
                while (length > mMaxLength && offset < end) {
                    offset++;
                    String subSequence = mTextEditable.subSequence(0, end - offset).toString();
                    length = length(subSequence);
                }
                // Removes offset chars ending at the cursor. If the cursor is nearer the start
                // than offset, the range starts at 0.
                int selectionEnd = mEditText.getSelectionEnd();
                if ((selectionEnd - offset) >= 0) {
                    deleteStart = selectionEnd - offset;
                }
                // Keeps a surrogate pair whole at either end of the deleted range.
                if (deleteStart > 0 && Character.isLowSurrogate(mTextEditable.charAt(deleteStart)) && Character.isHighSurrogate(mTextEditable.charAt(deleteStart - 1))) {
                    // Steps back onto the high surrogate so no half pair remains.
                    deleteStart--;
                    offset++;
                }
                if (deleteStart + offset < mTextEditable.length() && Character.isLowSurrogate(mTextEditable.charAt(deleteStart + offset)) && Character.isHighSurrogate(mTextEditable.charAt(deleteStart + offset - 1))) {
                    offset++;
                }
                // The delete calls afterTextChanged again, which rechecks the shortened text.
                mTextEditable.delete(deleteStart, deleteStart + offset);
            }
        }
    }
}
