package com.velnerix.widget.materialedittext;

import android.content.Context;
import android.util.TypedValue;

/**
 * The Class Density.
 */
class Density {

    /**
     * Convert device independent pixels to pixels.
     *
     * @param context the context
     * @param dp      the measurement in dp
     * @return the equivalent in pixels
     */
    public static int dp2px(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        // Rounds to the nearest pixel, so 1.5 dp at density 1.5 gives 2.25 and returns 2.
        return Math.round(px);
    }
}
