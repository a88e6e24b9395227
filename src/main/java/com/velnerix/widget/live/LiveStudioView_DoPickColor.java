/*
 * A color swatch that shows either a dedicated red icon or a RingView painted in the chosen color.
 * Exactly one of the two is visible after setRedIcon or setColor, and the visible one depends on
 * whether the color is red.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velnerix.huangfeng.R;
import com.velnerix.widget.RingView;

public class LiveStudioView_DoPickColor extends FrameLayout {

    private static final String TAG = "LiveStudioView_DoPickColor";

    private RingView view_pickcolor;
    private LiveStudioCircular_DoPickColorRed iv_pickcolor;

    public LiveStudioView_DoPickColor(Context context) {
        super(context);
        init();
    }

    public LiveStudioView_DoPickColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioView_DoPickColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioView_DoPickColor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        addView(View.inflate(getContext(), R.layout.btn_livestudio_dopickcolor, null));
        view_pickcolor = (RingView) findViewById(R.id.rv_pickcolor);
        iv_pickcolor = (LiveStudioCircular_DoPickColorRed) findViewById(R.id.iv_pickcolor);
    }

    /**
     * Shows the red icon and removes the ring from layout.
     */
    public void setRedIcon() {
        iv_pickcolor.setVisibility(VISIBLE);
        view_pickcolor.setVisibility(GONE);
    }

    /**
     * Color.RED is opaque 0xFFFF0000; 0xFF0000 also matches red with zero alpha, so either value
     * shows the icon. Any other value, e.g. 0xFF00FF00, hides the icon and paints the ring with
     * that color.
     */
    public void setColor(int color) {
        if (color == Color.RED || color == 0xFF0000) {
            setRedIcon();
        } else {
            iv_pickcolor.setVisibility(GONE);
            view_pickcolor.setVisibility(VISIBLE);
            view_pickcolor.setPaintColor(color);
        }
    }
}
