/*
 * A round studio button that shows the finish image; the circular image view it fills is inherited
 * from LiveStudioView_BaseCircular.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.velnerix.huangfeng.R;

public class LiveStudioCircular_Finish extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveStudioCircular_Finish";
	
	public LiveStudioCircular_Finish(Context context) {
		super(context);
	}
	/**
	 * Used by the layout inflater when this view is declared in XML; each constructor passes
	 * straight to the base class.
	 */
	public LiveStudioCircular_Finish(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LiveStudioCircular_Finish(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * The four-argument View constructor exists only from API 21, so this one must not be called
	 * on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LiveStudioCircular_Finish(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Sets the inherited circular view's image to btn_liveview_finish, loaded through this view's
	 * Context resources.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_liveview_finish));
	}

}
