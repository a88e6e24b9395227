package com.velnerix.widget.waterfallflow;

import android.content.Context;
import android.util.AttributeSet;

import com.velnerix.widget.XListView;

/**
 * The list of BaseWaterfallflowFragment: pull-down refresh and load-more as XListView, whose
 * IXListViewListener it takes.
 */
public class WaterfallflowView extends XListView {

    public WaterfallflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
