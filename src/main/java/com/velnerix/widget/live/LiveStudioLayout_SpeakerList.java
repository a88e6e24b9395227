/*
 * Hosts a list of speaker audio entries inside a popup layout. A LiveStudioSpeakerAdapter holds
 * the LiveAudioBean rows: addAudio appends to it and clear empties it. setLiveViewManagerCallback
 * stores the manager callback and passes the same callback on to the adapter. The negative text
 * button reports OnClick_OutSide to the callback.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerix.adapter.LiveStudioSpeakerAdapter;
import com.velnerix.bean.LiveAudioBean;
import com.velnerix.huangfeng.R;

public class LiveStudioLayout_SpeakerList extends FrameLayout implements View.OnClickListener {
    /**
     * Codes for the callback's second argument; this class itself sends only OnClick_OutSide.
     */
    public static final int OnClick_OutSide = 0;
    public static final int OnClick_ToPlay = 1;
    public static final int OnClick_ToDelete = 2;
    public static final int OnClick_ToShield = 3;


    private static final String TAG = "LiveStudioLayout_SpeakerList";
    /**
     * Created in assignViews during construction and shared with callers through
     * getLiveStudioSpeakerAdapter.
     */
    LiveStudioSpeakerAdapter liveStudioAudioAdapter;
    private TextView tvNegative;
    private TextView tvTitle;
    private ListView mListView;
    private LinearLayout popupWindow;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;


    public LiveStudioLayout_SpeakerList(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_SpeakerList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_SpeakerList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_SpeakerList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor runs this, so the views and the adapter exist once construction
        // returns.
        addView(inflate(getContext(), R.layout.layout_livestudio_speakerlist, null));
        //请在addView 后 调用,因为该方法会去findViewById
        assignViews();
    }

    protected void assignViews() {
        popupWindow = (LinearLayout) findViewById(R.id.popupWindow);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mListView = (ListView) findViewById(R.id.listview);
        tvNegative = (TextView) findViewById(R.id.tv_negative);

        // 禁止 cacheColorHint
        mListView.setCacheColorHint(0);

        // 禁止 divider
        mListView.setDivider(new ColorDrawable(0));

        // 滚动条放到 padding 区域中
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        // 禁止 overscroll
        mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        // Because the adapter is attached here, addAudio and clear work right after construction.
        liveStudioAudioAdapter = new LiveStudioSpeakerAdapter(getContext());
        mListView.setAdapter(liveStudioAudioAdapter);

        tvNegative.setOnClickListener(this);
    }

    public void addAudio(LiveAudioBean liveAudioBean) {
        // Appending goes straight to the adapter; the ListView redraws from it.
        liveStudioAudioAdapter.appendData(liveAudioBean);
    }
    public void clear() {
        liveStudioAudioAdapter.clear();
    }

    public LiveStudioSpeakerAdapter getLiveStudioSpeakerAdapter() {
        return liveStudioAudioAdapter;
    }

    /**
     * tv_negative is the only view registered with this listener, so every other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_negative:
                if(mLiveViewManagerCallback != null) {
                    // The OnClick_OutSide code carries no bean.
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
                break;
        }
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback) {
        this.mLiveViewManagerCallback = mLiveViewManagerCallback;
        // Passes the same callback to the adapter so the rows report to the same manager as this
        // view.
        if(liveStudioAudioAdapter != null) {
            liveStudioAudioAdapter.setLiveViewManagerCallback(mLiveViewManagerCallback);
        }
    }
}
