/*
 * Adds a weighted length limit to an EditText, where an ASCII character counts as one unit and any
 * other character as two. setMaxLength creates and attaches the text watcher, and
 * setLengthLimitEnableView then gives that watcher a view to enable once the text reaches a
 * minimum weighted length. After each edit, the watcher updates that view's enabled state and
 * trims any text past the maximum.
 */
package com.velnerix.imageloader.makeremen;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class MyEditText extends EditText {

	private int minLength = 0;
	private int maxLength = 0;
	private LengthTextWatcher watcher;

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		watcher = new LengthTextWatcher(this, maxLength);
		addTextChangedListener(watcher);
	}

	/**
	 * Requires setMaxLength to have been called first, because watcher is only created there and
	 * is null until then.
	 */
	public void setLengthLimitEnableView(View v, int minLength) {
		this.minLength = minLength;
		watcher.setLengthLimitEnableView(v, minLength);
		addTextChangedListener(watcher);
	}

	// ASCII characters count as one unit, all others as two
	public static int length(String value) {
		int valueLength = 0;
		if (value == null)
			return valueLength;
		char[] chars = value.toCharArray();
		// For example, "ab中" gives 1 + 1 + 2 = 4, and a null value gives 0.
		for (int i = 0; i < chars.length; i++) {
			valueLength++;
			if (!isLetter(chars[i])) {
				valueLength += 1;
			}
		}
		return valueLength;
	}

	public static boolean isLetter(char c) {
		// True only for code units below 0x80 (the ASCII range), because integer division by 0x80
		// gives 0 only there.
		return c / 0x80 == 0;
	}

	class LengthTextWatcher implements TextWatcher {
		private int mLimitLength;
		private View mLimitView;
		private int mMaxLength;
		private EditText mEditText;

		public LengthTextWatcher(EditText mEditText, int maxLength) {
			this.mMaxLength = maxLength;
			this.mEditText = mEditText;
		}

		public void setLengthLimitEnableView(View v, int limitLength) {
			this.mLimitView = v;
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
			// A limit of 0 or no view skips the toggle. With a limit of 3, "ab" disables the view
			// and "a中" (weight 3) enables it.
			if (mLimitLength > 0 && mLimitView != null) {
				int len = length(s.toString());
				mLimitView.setEnabled(len >= mLimitLength);
			}
			if (mMaxLength > 0) {
				subSequenceMoreThanMax(s);
			}
		}

		/**
		 * Counts how many trailing characters must be dropped for the weighted length to fit, then
		 * deletes that many characters ending at the cursor rather than at the end of the text.
		 * Example: with a max of 4, "ab中文" weighs 6; dropping one character gives "ab中" = 4, so
		 * one character before the cursor is removed. The delete edits the Editable again, which
		 * re-enters afterTextChanged with text that now fits.
		 */
		private void subSequenceMoreThanMax(Editable s) {
			int len = length(s.toString());
			if (len > mMaxLength) {
				int selectEndIndex = 0;
				int deleteLen = 0;
				int textLength = s.length();
				while (len > mMaxLength && deleteLen < textLength) {
					deleteLen++;
					CharSequence subS = s.subSequence(0, textLength - deleteLen);
					len = length(subS.toString());
				}
				selectEndIndex = mEditText.getSelectionEnd();
				// Clamps the start to 0 when the cursor is closer to the start of the text than
				// deleteLen.
				selectEndIndex = (selectEndIndex - deleteLen >= 0) ? selectEndIndex
						- deleteLen
						: 0;
				s.delete(selectEndIndex, selectEndIndex + deleteLen);
			}
		}
	}

}
