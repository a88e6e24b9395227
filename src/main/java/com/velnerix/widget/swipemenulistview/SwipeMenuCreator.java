/*
 * Callback that fills in a SwipeMenu passed to it.
 */
package com.velnerix.widget.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
