/*
 * Confirmation panel for ending a live session. It inflates its layout, shows a fixed end-of-live
 * message, and reports taps to a LiveViewManagerCallback as either OnClick_OK or OnClick_OutSide.
 * The inner MonitorSizeLayout is the animated container: it starts INVISIBLE, and each size change
 * feeds its height to prepare so the slide covers the full panel height.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.widget.MonitorSizeLayout;

public class LiveStudioLayout_Confirmfinish extends
		LiveStudioLayout_AnimatorFrameLayout {

	private static final String TAG = "LiveStudioLayout_Confirmfinish";
	/**
	 * Code reported both for a tap on the backdrop and for the negative button, so the callback
	 * treats them the same way.
	 */
	public static final int OnClick_OutSide = 0;
	public static final int OnClick_OK = 1;
	private TextView txtMGCNoticeDlgMsg;
	private TextView btnMGCNoticeDlgNegative;
	private TextView btnMGCNoticeDlgPositive;
	private MonitorSizeLayout msl_container;
	private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;

	@Override
	protected View getContainer() {
		return msl_container;
	}

	public LiveStudioLayout_Confirmfinish(Context context) {
		super(context);
		init();
	}

	public LiveStudioLayout_Confirmfinish(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LiveStudioLayout_Confirmfinish(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LiveStudioLayout_Confirmfinish(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		addView(View.inflate(getContext(),
				R.layout.layout_livestudio_confirmfinish, null));
		assignViews();
	}

	private void assignViews() {
		msl_container = (MonitorSizeLayout) findViewById(R.id.msl_container);
		msl_container.setVisibility(View.INVISIBLE);
		msl_container
				.setSizeChangeListener(new MonitorSizeLayout.SizeChangeListener() {

					@Override
					public void sizeChanged(int w, int h, int oldw, int oldh) {
						// Uses the new height as the slide distance; for example, a panel 480 px
						// tall gives Bottom a show from 480 to 0. The one-argument prepare does
						// not force a rebuild of sets already made.
						prepare(h);
					}
				});

		txtMGCNoticeDlgMsg = (TextView) findViewById(R.id.txtMGCNoticeDlgMsg);
		btnMGCNoticeDlgNegative = (TextView) findViewById(R.id.btnMGCNoticeDlgNegative);
		btnMGCNoticeDlgPositive = (TextView) findViewById(R.id.btnMGCNoticeDlgPositive);

		txtMGCNoticeDlgMsg.setText(R.string._live_end_tip);

		// This listener on the whole layout receives taps on the backdrop that no child handles.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are dropped while no callback is set, and the third argument is always
				// null.
				if (mLiveViewManagerCallback != null) {
					mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
				}
			}
		});

		btnMGCNoticeDlgPositive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLiveViewManagerCallback != null) {
					mLiveViewManagerCallback.onClick(v, OnClick_OK, null);
				}
			}
		});
		btnMGCNoticeDlgNegative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLiveViewManagerCallback != null) {
					mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
				}
			}
		});
	}

	/**
	 * May be replaced at any time, since each click reads the field when it fires.
	 */
	public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback callback) {
		mLiveViewManagerCallback = callback;
	}

}
