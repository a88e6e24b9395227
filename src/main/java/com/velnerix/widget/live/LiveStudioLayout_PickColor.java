/*
 * Shows a color picker panel and reports the user's choice to a
 * LiveStudioLayerManager.LiveViewManagerCallback. The inflated layout's MonitorSizeLayout starts
 * invisible and feeds each new height to the inherited prepare, and getContainer hands that same
 * view to the base class. Every color change and the OK button report OnClick_OK with the current
 * color, while the cancel button and taps on this root view report OnClick_OutSide with null. Each
 * report is skipped while no callback is set.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velnerix.huangfeng.R;
import com.velnerix.widget.ColorPickerView;
import com.velnerix.widget.MonitorSizeLayout;

public class LiveStudioLayout_PickColor extends LiveStudioLayout_AnimatorFrameLayout {
    private static final String TAG = "LiveStudioLayout_PickColor";
    /**
     * Action codes passed as the second argument of the callback's onClick.
     */
    public static final int OnClick_OutSide = 0;
    public static final int OnClick_OK = 1;
    private MonitorSizeLayout msl_container;
    private Button btnCancel, btnOk;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;
    private ColorPickerView cpv;
    public LiveStudioLayout_PickColor(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_PickColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_PickColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public LiveStudioLayout_PickColor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected View getContainer() {
        return msl_container;
    }

    private void init() {
        // Inflated without a parent and then added as this layout's child, so the findViewById
        // calls below can reach its views.
        addView(View.inflate(getContext(), R.layout.layout_livestudio_pickcolor, null));
        assignViews();
    }

    private void assignViews() {
        msl_container = ((MonitorSizeLayout) findViewById(R.id.msl_container));
        // Hidden until measured; the listener below passes the container's height to prepare on
        // every size change.
        msl_container.setVisibility(View.INVISIBLE);
        msl_container.setSizeChangeListener(new MonitorSizeLayout.SizeChangeListener() {
            @Override
            public void sizeChanged(int w, int h, int oldw, int oldh) {
                prepare(h);
            }
        });
        cpv = (ColorPickerView) findViewById(R.id.cpv);
        btnCancel = ((Button) findViewById(R.id.btn_cancel));
        btnOk = ((Button) findViewById(R.id.btn_ok));
        // The picker starts at red.
        cpv.setInitColor(Color.RED);
        cpv.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // Reported on every change, so the callback receives each intermediate color as
                // OnClick_OK, with the picker view rather than the OK button as the source.
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(LiveStudioLayout_PickColor.this.cpv, OnClick_OK,
                            cpv.getCurColor());
                }
            }
        });
        // Clicks that reach this root view report dismissal with the same code as cancel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OK, cpv.getCurColor());
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
            }
        });
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback ls) {
        mLiveViewManagerCallback = ls;
    }
}
