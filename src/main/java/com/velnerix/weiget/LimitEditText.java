/*
 * An EditText that measures its text with a weighted length and enforces limits on that length
 * through one inner TextWatcher. Each char below 128 counts as one unit and any other char counts
 * as two. setMaxLength creates and registers the watcher. setLengthLimitEnableView then hands that
 * watcher a view to enable at a minimum length, and optionally a listener. After each edit the
 * watcher updates the view, reports a too-short state, trims any excess before the cursor and
 * reports a too-long state.
 */
package com.velnerix.weiget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 限制字数的编辑框
 */
public class LimitEditText extends EditText {
    /**
     * Chars whose value divided by this is 0, that is values 0 to 127, count as one unit in
     * length.
     */
    private static final int ASCII_UPPER_LIMIT = 128;
    private LengthTextWatcher watcher;
    private int minLength = 0;
    private int maxLength = 0;

    public LimitEditText(Context context) {
        super(context);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates and registers a fresh watcher on each call, and must run before either
     * setLengthLimitEnableView overload, because both dereference watcher.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        watcher = new LengthTextWatcher(this, maxLength);
        addTextChangedListener(watcher);
    }

    public void setLengthLimitEnableView(View limitView, int minLength) {
        this.minLength = minLength;
        watcher.setLengthLimitEnableView(limitView, minLength);
        addTextChangedListener(watcher);
    }

    public void setLengthLimitEnableView(View limitView, int minLength, LimitEditTextChangeListener listener) {
        this.minLength = minLength;
        watcher.setLengthLimitEnableView(limitView, minLength, listener);
        addTextChangedListener(watcher);
    }

    /**
     * 获得字符串的长度，ASCII字符计为1位，其他字符计为2位
     *
     * @param str
     * @return 长度
     */
    public static int length(String str) {
        // Example: "ab中" gives 1 + 1 + 2 = 4, and null gives 0. Each half of a surrogate pair adds
        // 2, so one such character counts 4.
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
        // A char is unsigned, so integer division by 128 yields 0 exactly for values 0 to 127.
        return c / ASCII_UPPER_LIMIT == 0;
    }

    /**
     * Non-static, so it can call the outer view's getContext() for the status strings; mEditText
     * supplies the cursor position used when trimming.
     */
    class LengthTextWatcher implements TextWatcher {
        LimitEditTextChangeListener listener;
        private int mMaxLength;
        private View mLimitView;
        private int mLimitLength;
        private EditText mEditText;

        public LengthTextWatcher(EditText editText, int maxLength) {
            mMaxLength = maxLength;
            mEditText = editText;
        }

        public void setLengthLimitEnableView(View limitView, int limitLength) {
            mLimitView = limitView;
            mLimitLength = limitLength;
        }

        public void setLengthLimitEnableView(View limitView, int limitLength, LimitEditTextChangeListener listener) {
            mLimitView = limitView;
            mLimitLength = limitLength;
            this.listener = listener;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Skipped unless both a positive minimum and a view are set. With a minimum of 4,
            // typing "ab中" (weight 4) enables the view.
            if (mLimitLength > 0 && mLimitView != null) {
                int limitLength = length(editable.toString());
                mLimitView.setEnabled(limitLength >= mLimitLength);
                // Fires on every edit that leaves the text short, not only when the text first
                // drops below the minimum.
                if (limitLength < mLimitLength && listener != null) {
                    listener.onChange(LimitEditTextChangeListener.STATUS_TOO_SHORT, getContext().getString(R.string
                            .limite_et_status_too_short));
                }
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
                // Finds offset, the number of trailing chars whose removal brings the weighted
                // length to the maximum or below. With a maximum of 4 and "ab中文" (weight 6), one
                // step leaves "ab中" (weight 4), so offset is 1. The offset < end guard stops at an
                // empty prefix.
                while (length > mMaxLength && offset < end) {
                    offset++;
                    String subSequence = mTextEditable.subSequence(0, end - offset).toString();
                    length = length(subSequence);
                }
                // The chars are taken from just before the cursor, not from the end, so freshly
                // typed text is what gets cut. If the cursor is closer to the start than offset,
                // deleteStart stays 0.
                int selectionEnd = mEditText.getSelectionEnd();
                if ((selectionEnd - offset) >= 0) {
                    deleteStart = selectionEnd - offset;
                }
                // Keeps a surrogate pair whole at either end of the deleted range.
                if (deleteStart > 0 && Character.isLowSurrogate(mTextEditable.charAt(deleteStart)) && Character.isHighSurrogate(mTextEditable.charAt(deleteStart - 1))) {
                    // Moves the start back onto the high surrogate so the deletion does not leave
                    // half a pair behind.
                    deleteStart--;
                    offset++;
                }
                if (deleteStart + offset < mTextEditable.length() && Character.isLowSurrogate(mTextEditable.charAt(deleteStart + offset)) && Character.isHighSurrogate(mTextEditable.charAt(deleteStart + offset - 1))) {
                    // Likewise widens the range past a low surrogate whose high half is the last
                    // deleted char.
                    offset++;
                }
                // Changing the Editable inside afterTextChanged calls this watcher again, so the
                // length is checked afresh after the delete.
                mTextEditable.delete(deleteStart, deleteStart + offset);
                if (listener != null) {
                    listener.onChange(LimitEditTextChangeListener.STATUS_TOO_LONG, getContext().getString(R.string
                            .limite_et_status_too_long));
                }
            }
        }
    }

    public interface LimitEditTextChangeListener {
        int STATUS_TOO_SHORT = 0;
        int STATUS_TOO_LONG = 1;

        void onChange(int status, String message);
    }
}
