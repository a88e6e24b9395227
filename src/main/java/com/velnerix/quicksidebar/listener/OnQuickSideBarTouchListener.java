package com.velnerix.quicksidebar.listener;

public interface OnQuickSideBarTouchListener {

    /**
     * y: the top of the touched letter's row in the side bar.
     */
    void onLetterChanged(String letter, int position, float y);

    void onLetterTouching(boolean touching);
}
