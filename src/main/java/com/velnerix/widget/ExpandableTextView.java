package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shows its first lines and toggles to the whole text when tapped. The interceptor
 * hears before() just ahead of each toggle and after() once the new size has been laid out.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 3;

    private boolean mExpanded;
    private ExpandTVTnterceptorListener mExpandTVTnterceptor;

    public interface ExpandTVTnterceptorListener {
        void before();

        void after();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setOnClickListener(this);
    }

    public void setmExpandTVTnterceptor(ExpandTVTnterceptorListener listener) {
        mExpandTVTnterceptor = listener;
    }

    @Override
    public void onClick(View v) {
        if (mExpandTVTnterceptor != null) {
            mExpandTVTnterceptor.before();
        }
        mExpanded = !mExpanded;
        setMaxLines(mExpanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        post(new Runnable() {
            @Override
            public void run() {
                if (mExpandTVTnterceptor != null) {
                    mExpandTVTnterceptor.after();
                }
            }
        });
    }
}
