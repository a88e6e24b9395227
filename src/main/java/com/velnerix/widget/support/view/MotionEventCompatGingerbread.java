/*
 * Passes through to MotionEvent.getSource for the given event.
 */
package com.velnerix.widget.support.view;

import android.view.MotionEvent;

class MotionEventCompatGingerbread {

    public static int getSource(MotionEvent event) {
        return event.getSource();
    }
}
