/*
 * Manages one grid row of two VideoCellSmall cells, built from the container's layout_left and
 * layout_right children. Settings and listeners given to the row are copied to both cells, and
 * update gives each cell the bean at the same array index. The row stores itself as the
 * container's tag.
 */
package com.velnerix.adapter.holder;

import android.view.View;

import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;

/**
 * 小的视频列表项(包括2个视频项-左右)
 * 
 */
public class VideoSmallItem {
    public View container;
    /**
     * Index 0 is the left cell and index 1 the right.
     */
    public VideoCellSmall[] videoCells;

    /**
     * Defaults for update(MediaBean[]); every call to the three-argument update replaces them.
     */
    private boolean needDelete;
    private boolean needEdit;

    public VideoSmallItem(View container, int videoHeight) {
        // Defaults: no delete, no edit, and no listeners.
        this(container, false, videoHeight, null);
    }

    public VideoSmallItem(View container, boolean needDelete, int videoHeight,
            VideoCellSmall.OnDeleteClickListener listener) {
        this(container, needDelete, videoHeight, listener, false, null);
    }

    public VideoSmallItem(View container, boolean needDelete, int videoHeight,
            VideoCellSmall.OnDeleteClickListener listener, boolean needEdit,
            VideoCellSmall.OnEditClickListener editClickListener) {
        this.needDelete = needDelete;
        this.needEdit = needEdit;
        this.container = container;
        videoCells = new VideoCellSmall[2];
        videoCells[0] = new VideoCellSmall(container.findViewById(R.id.layout_left), needDelete,
                needEdit, videoHeight);
        videoCells[1] = new VideoCellSmall(container.findViewById(R.id.layout_right), needDelete,
                needEdit, videoHeight);
        // Both cells share one listener, so a callback tells the videos apart only by its bean
        // argument.
        setOnDeleteClickListener(listener);
        setOnEditClickListener(editClickListener);
        container.setTag(this);
    }

    public void showMark(boolean showMark) {
        for (VideoCellSmall cell : videoCells) {
            cell.showMark(showMark);
        }
    }

    public void setShowAuthor(boolean showAuthor) {
        for (VideoCellSmall cell : videoCells) {
            cell.setShowAuthor(showAuthor);
        }
    }

    private void setOnDeleteClickListener(VideoCellSmall.OnDeleteClickListener listener) {
        for (int i = 0, len = videoCells.length; i < len; i++) {
            videoCells[i].setOnDeleteClickListener(listener);
        }
    }

    private void setOnEditClickListener(VideoCellSmall.OnEditClickListener listener) {
        for (int i = 0, len = videoCells.length; i < len; i++) {
            videoCells[i].setOnEditClickListener(listener);
        }
    }

    public void update(MediaBean[] beans) {
        update(beans, needDelete, needEdit);
    }

    public void update(MediaBean[] beans, boolean needDelete, boolean needEdit) {
        // Unlike VideoCellSmall, the row stores these flags, so later one-argument updates reuse
        // them.
        this.needDelete = needDelete;
        this.needEdit = needEdit;
        // An array shorter than two changes nothing and leaves both cells with their old content.
        // A null entry hides just that cell, so {bean, null} shows only the left cell. A null
        // array throws NullPointerException.
        if (beans.length >= videoCells.length) {
            for (int i = 0, len = videoCells.length; i < len; i++) {
                videoCells[i].update(beans[i], this.needDelete, this.needEdit);
            }
        }
    }
}
