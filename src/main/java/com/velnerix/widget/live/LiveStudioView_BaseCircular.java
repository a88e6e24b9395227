/*
 * An abstract round button that inflates a shared layout holding one CircularButton and forwards
 * clicks and selection to it. Each constructor inflates the layout, finds the button, then calls
 * the subclass's initData. Selection is mirrored in isSelected.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velnerix.huangfeng.R;
import com.velnerix.weiget.CircularButton;

public abstract class LiveStudioView_BaseCircular extends FrameLayout {
    private static final String TAG = "LiveStudioView_BaseCircular";

    protected CircularButton circular;

    protected boolean isSelected;

    public LiveStudioView_BaseCircular(Context context) {
        super(context);
        init();
    }

    public LiveStudioView_BaseCircular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioView_BaseCircular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioView_BaseCircular(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        isSelected = false;
        addView(View.inflate(getContext(), R.layout.btn_livestudio_basecircular, null));
        assignViews();
        // initData runs inside the constructor, before subclass field initializers, so subclasses
        // cannot rely on their own initialized fields there.
        initData();
    }

    protected abstract void initData();

    protected void assignViews() {
        circular = (CircularButton) findViewById(R.id.circular);
    }


    /**
     * Spelled differently from View.setOnClickListener, so it does not override it; the listener
     * goes on the inner button, not this frame.
     */
    public void setOnclickListener(OnClickListener l) {
        circular.setOnClickListener(l);
    }

    /**
     * Selection is passed to the button and recorded here; the frame's own selected state is left
     * unchanged because super is not called.
     */
    @Override
    public void setSelected(boolean selected) {
        circular.setSelected(selected);
        isSelected = selected;
    }

    /**
     * Reflects only values set through setSelected.
     */
    public boolean getSelected() {
        return isSelected;
    }
}
