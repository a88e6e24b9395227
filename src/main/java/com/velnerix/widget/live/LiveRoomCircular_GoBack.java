/*
 * A round live-room button that shows the back image; the circular image view it fills is
 * inherited from LiveStudioView_BaseCircular.
 */
package com.velnerix.widget.live;

import android.content.Context;
import android.util.AttributeSet;

import com.velnerix.huangfeng.R;

public class LiveRoomCircular_GoBack extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveRoomCircular_GoBack";
	
	public LiveRoomCircular_GoBack(Context context) {
		super(context);
	}
	/**
	 * Used by the layout inflater when this view is declared in XML; each constructor passes
	 * straight to the base class.
	 */
	public LiveRoomCircular_GoBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LiveRoomCircular_GoBack(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public LiveRoomCircular_GoBack(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Sets the inherited circular view's image to mgc_btn_vd_back, loaded through this view's
	 * Context resources.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.mgc_btn_vd_back));
	}

}
