/*
 * A round studio button showing the switch-scene image, which can only be created from code.
 */
package com.velnerix.widget.live;

import android.content.Context;

import com.velnerix.huangfeng.R;

public class LiveStudioCircular_DoSwitchScene extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveStudioCircular_DoSwitchScene";
	
	public LiveStudioCircular_DoSwitchScene(Context context) {
		super(context);
	}
	
	/**
	 * Loads btn_liveview_switch_scene into the inherited circular view.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_liveview_switch_scene));
	}

}
