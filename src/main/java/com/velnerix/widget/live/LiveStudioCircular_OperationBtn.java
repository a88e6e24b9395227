/*
 * A round studio button showing the operation-button image, which can only be created from code.
 */
package com.velnerix.widget.live;

import android.content.Context;

import com.velnerix.huangfeng.R;

public class LiveStudioCircular_OperationBtn extends LiveStudioView_BaseCircular{
	private static final String TAG="LiveStudioCircular_OperationBtn";
	
	public LiveStudioCircular_OperationBtn(Context context) {
		super(context);
	}
	
	/**
	 * Loads btn_liveview_state_operationbtn_selector into the inherited circular view.
	 */
	@Override
	protected void initData() {
		circular.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_liveview_state_operationbtn_selector));
	}

}
