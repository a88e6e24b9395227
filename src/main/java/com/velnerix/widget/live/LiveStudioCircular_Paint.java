/*
 * A round studio button showing the paint image, which can only be created from code.
 */
package com.velnerix.widget.live;

import android.content.Context;

import com.velnerix.huangfeng.R;

public class LiveStudioCircular_Paint extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveStudioCircular_Paint";
	
	public LiveStudioCircular_Paint(Context context) {
		super(context);
	}
	
	/**
	 * Loads btn_liveview_paint into the inherited circular view.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_liveview_paint));
	}

}
