/*
 * A round studio button that shows the paint colour-pick image; the circular image view it fills
 * is inherited from LiveStudioView_BaseCircular.
 */
package com.velnerix.widget.live;

import android.content.Context;
import android.util.AttributeSet;

import com.velnerix.huangfeng.R;

public class LiveStudioCircular_DoPickColorRed extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveStudioCircular_DoPickColorRed";
	
	public LiveStudioCircular_DoPickColorRed(Context context) {
		super(context);
	}
	/**
	 * Used by the layout inflater when this view is declared in XML; each constructor passes
	 * straight to the base class.
	 */
	public LiveStudioCircular_DoPickColorRed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LiveStudioCircular_DoPickColorRed(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public LiveStudioCircular_DoPickColorRed(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Sets the inherited circular view's image to btn_liveview_paint_dopickcolor, loaded through
	 * this view's Context resources, whatever colour the class name mentions.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_liveview_paint_dopickcolor));
	}

}
