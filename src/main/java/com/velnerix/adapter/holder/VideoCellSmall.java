/*
 * Drives one half-width video cell on top of a VideoHolder and adds delete and edit buttons whose
 * taps pass the cell's current MediaBean to listeners. The display flags (showAuthor, showMark)
 * and the default needDelete and needEdit are kept here and passed to VideoHolder.update on each
 * update, so the setters take effect only at the next update. getSmallVideoHeight gives the cover
 * height for a two-column grid.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.view.View;

import com.velnerix.bean.MediaBean;
import com.velnerix.util.AndroidUtils;

/**
 * 小的视频列表项
 * 
 */
public class VideoCellSmall {
    private VideoHolder holder;
    private boolean showAuthor = true;
    private boolean needDelete = false;
    private boolean needEdit = false;
    private boolean showMark = false;
    private OnDeleteClickListener deleteClickListener;
    private OnEditClickListener editClickListener;

    public VideoCellSmall(View container, boolean needDelete, boolean needEdit, int videoHeight) {
        this.needDelete = needDelete;
        this.needEdit = needEdit;
        holder = new VideoHolder(container);
        // Width 0 keeps the layout width, so only the cover height is set.
        holder.setVideoSize(0, videoHeight);
    }

    public VideoCellSmall(View container, int videoHeight) {
        this(container, false, false, videoHeight);
    }

    public void showMark(boolean showMark) {
        this.showMark = showMark;
    }

    public void setShowAuthor(boolean showAuthor) {
        this.showAuthor = showAuthor;
    }

    public void update(final MediaBean bean) {
        // Uses the needDelete and needEdit values given at construction.
        update(bean, needDelete, needEdit);
    }

    /**
     * The flags passed here apply to this call only and do not replace the stored defaults.
     */
    public void update(final MediaBean bean, boolean needDelete, boolean needEdit) {
        if (bean != null) {
            holder.update(bean, needDelete, needEdit, showAuthor, showMark);
            if (holder.iv_delete != null) {
                if (needDelete) {
                    // A new listener is bound on each update so that the click uses this call's
                    // bean, not the bean from an earlier bind of the same view.
                    holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteClickListener != null) {
                                deleteClickListener.onDeleteClick(bean);
                            }
                        }
                    });
                } else {
                    // With delete off, the icon may still show a live or video mark, and clearing
                    // the listener makes tapping that mark do nothing.
                    holder.iv_delete.setOnClickListener(null);
                }
            }
            if (holder.iv_edit != null) {
                if (needEdit) {
                    holder.iv_edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (editClickListener != null) {
                                editClickListener.onEditClick(bean);
                            }
                        }
                    });
                } else {
                    holder.iv_edit.setOnClickListener(null);
                }
            }
        } else {
            // A null bean hides the cell but keeps its space, and leaves the button listeners as
            // they were.
            holder.container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 删除按钮点击监听事件
     */
    public static interface OnDeleteClickListener {
        public void onDeleteClick(MediaBean bean);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    public static interface OnEditClickListener {
        public void onEditClick(MediaBean bean);
    }

    public void setOnEditClickListener(OnEditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    public static int getSmallVideoHeight(Context context) {
        int screenWidth = AndroidUtils.getScreenWidth(context);
        int spaceWidth = AndroidUtils.dip2px(context, 4);
        // Two cells share the screen width minus a 4 dp gap: on a 1080 px screen where 4 dp is 12
        // px, each cell gets (1080 - 12) / 2 = 534 px.
        return (screenWidth - spaceWidth) / 2;
    }
}
