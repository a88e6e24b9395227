package com.velnerix.weiget.TopNavigationTabIndicator;

/**
 * 在基础Adapter上添加显示对应的资源ID
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);

	// From PagerAdapter
	int getCount();
}
