/*
 * Wraps a VideoHolder for the full-width video row inflated from item_big_video. Its cover height
 * is set to the screen width in pixels, and the item stores itself as the container's tag.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.view.View;

import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

/**
 * 大的视频列表项
 * 
 */
public class VideoBigItem {
    private VideoHolder holder;

    public static VideoBigItem getInstance(Context context) {
        return new VideoBigItem(View.inflate(context, R.layout.item_big_video, null));
    }

    public VideoBigItem(View container) {
        if (container != null) {
            holder = new VideoHolder(container);
            // Width 0 leaves the layout width unchanged, so only the cover height is set.
            holder.setVideoSize(0, AndroidUtils.getScreenWidth(container.getContext()));
            container.setTag(this);
        }
    }

    public void update(MediaBean item) {
        if (holder != null) {
            // Always shows the author and the live or video mark, and never the delete or edit
            // buttons.
            holder.update(item, false, false, true, true);
        }
    }

    public View getContainer() {
        return (holder == null) ? null : holder.container;
    }
}
