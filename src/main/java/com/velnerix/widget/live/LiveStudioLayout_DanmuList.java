/*
 * Shows a scrolling list of incoming WSNotification messages inside a FrameLayout. Each
 * constructor inflates R.layout.layout_livestudio_danmulist and binds its ListView to a new
 * LiveStudioDanMuAdapter. addDanmu appends through that adapter and scrolls to the new entry only
 * when the list was already showing its end, so a reader looking at older messages is not pulled
 * down.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velnerix.adapter.LiveStudioDanMuAdapter;
import com.velnerix.bean.WSNotification;
import com.velnerix.huangfeng.R;

public class LiveStudioLayout_DanmuList extends FrameLayout {
    private static final String TAG = LiveStudioLayout_DanmuList.class.getSimpleName();

    public LiveStudioLayout_DanmuList(@NonNull Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_DanmuList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_DanmuList(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_DanmuList(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so mListView and liveStudioDanMuAdapter are set before any
     * public method can be called.
     */
    private void init() {
        addView(View.inflate(getContext(), R.layout.layout_livestudio_danmulist, null));
        assignViews();
    }

    private ListView mListView;

    protected void assignViews() {
        mListView = (ListView) findViewById(R.id.listview);
        // A zero cache color hint and a fully transparent divider let the list's background show
        // through, with no visible line between rows.
        mListView.setCacheColorHint(0);
        mListView.setDivider(new ColorDrawable(0));
        mListView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        liveStudioDanMuAdapter = new LiveStudioDanMuAdapter(getContext());
        mListView.setAdapter(liveStudioDanMuAdapter);
    }

    LiveStudioDanMuAdapter liveStudioDanMuAdapter;

    public void addDanmu(WSNotification wsn) {
        int lastPos = mListView.getLastVisiblePosition();
        // Must run before appendData, which grows the size. Example: with 10 items and last
        // visible position 9, 9 + 1 >= 10, so the list follows the new item; at position 6, 7 < 10
        // and the scroll is left alone. An empty list reports -1, and 0 >= 0 also follows.
        boolean needScrollBottom = (lastPos + 1) >= liveStudioDanMuAdapter.getDatas().size();
        liveStudioDanMuAdapter.appendData(wsn);

        if (needScrollBottom) {
            // pos is the index of the item just appended.
            int pos = liveStudioDanMuAdapter.getDatas().size() - 1;
            mListView.smoothScrollToPositionFromTop(pos, 0);
        }
    }

    public void refresh() {
        if (liveStudioDanMuAdapter != null) {
            liveStudioDanMuAdapter.notifyDataSetChanged();
        }
    }

    public void clear() {
        liveStudioDanMuAdapter.clear();
    }
}
