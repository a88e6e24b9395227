package com.velnerix.weiget.TopNavigationTabIndicator;

import android.support.v4.view.ViewPager;

/**
 * OnPageChangeListener 顶部Tab控制接口
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 *            绑定一个布局
	 */
	void setViewPager(ViewPager view, String[] titles);

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 *            绑定一个布局
	 */
	void setViewPager(ViewPager view, String[] titles, int initialPosition);

	/**
	 * Set the current page of both the ViewPager and indicator.
	 * <p>
	 * This <strong>must</strong> be used if you need to set the page before the
	 * views are drawn on screen (e.g., default start page).
	 * 
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 * 
	 */
	void notifyDataSetChanged();
}
