/*
 * Casts the given object to OverScroller and returns its current velocity.
 */
package com.velnerix.widget.support.widget;

import android.widget.OverScroller;

/**
 * ScrollerCompatIcs
 */
class ScrollerCompatIcs {

    public static float getCurrVelocity(Object scroller) {
        return ((OverScroller) scroller).getCurrVelocity();
    }
}
