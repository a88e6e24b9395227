/*
 * An info panel made of a portrait image and two text lines. setCurrent, setPopulation and the
 * setInfo overloads format their arguments into string resources. setContent, setTopContent and
 * setBottomContent write raw text to the same two views. Portraits are loaded through the shared
 * ImageLoader instance.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.huangfeng.R;

public class LiveStudioView_Info extends FrameLayout {

    private RoundedImageView aivPortrait;
    private TextView tvLivePopulation;
    private TextView tvLiveCurrent;

    private static final String TAG = "LiveStudioView_Info";

    public LiveStudioView_Info(Context context) {
        super(context);
        init();
    }

    public LiveStudioView_Info(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioView_Info(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioView_Info(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        addView(View.inflate(getContext(), R.layout.view_livestudio_info, null));
        assignViews();
    }

    protected void assignViews() {
        aivPortrait = (RoundedImageView) findViewById(R.id.aiv_portrait);
        tvLivePopulation = (TextView) findViewById(R.id.tv_live_population);
        tvLiveCurrent = (TextView) findViewById(R.id.tv_live_current);
    }

    /**
     * The argument is formatted into the _liveview_current resource, not shown as is.
     */
    public void setCurrent(String current) {
        tvLiveCurrent.setText(getContext().getResources().getString(R.string._liveview_current, current));
    }

    /**
     * Formats the value through _liveview_pupulation into the lower text view.
     */
    public void setPopulation(String population) {
        tvLivePopulation.setText(getContext().getResources().getString(R.string._liveview_pupulation, population));
    }

    /**
     * Does the same as setCurrent and setPopulation together, then loads the portrait from the
     * URL.
     */
    public void setInfo(String population, String current, String portraitsUrl) {
        tvLiveCurrent.setText(getContext().getResources().getString(R.string._liveview_current, current));
        tvLivePopulation.setText(getContext().getResources().getString(R.string._liveview_pupulation, population));
        ImageLoader.getInstance().displayImage(portraitsUrl, aivPortrait);
    }

    /**
     * Updates only the two text lines and leaves the current portrait in place.
     */
    public void setInfo(String population, String current) {
        tvLiveCurrent.setText(getContext().getResources().getString(R.string._liveview_current, current));
        tvLivePopulation.setText(getContext().getResources().getString(R.string._liveview_pupulation, population));
    }

    /**
     * top goes to the view that setCurrent uses and bottom to the one setPopulation uses; the text
     * is shown unformatted.
     */
    public void setContent(String top, String bottom, String portraitsUrl) {
        tvLiveCurrent.setText(top);
        tvLivePopulation.setText(bottom);
        ImageLoader.getInstance().displayImage(portraitsUrl, aivPortrait);
    }

    /**
     * Overwrites any population text set earlier with raw text.
     */
    public void setBottomContent(String bottom) {
        tvLivePopulation.setText(bottom);
    }

    /**
     * Overwrites any current-count text set earlier with raw text.
     */
    public void setTopContent(String top) {
        tvLiveCurrent.setText(top);
    }
}
