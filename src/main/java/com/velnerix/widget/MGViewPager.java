/*
 * A ViewPager that leaves horizontal drags to any nested ViewPager or HorizontalListView instead
 * of paging itself.
 */
package com.velnerix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MGViewPager extends ViewPager {

	public MGViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGViewPager(Context context) {
		super(context);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Returning true makes the pager skip intercepting the drag; v != this excludes the
		// pager's own top-level check.
		if (v != this && (v instanceof ViewPager || v instanceof HorizontalListView)) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
