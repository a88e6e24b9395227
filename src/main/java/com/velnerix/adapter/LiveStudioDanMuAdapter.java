/*
 * Keeps chat notifications in a list that exists from construction, adds them one at a time at the
 * end, and redraws each row by handing its notification to a reused item view.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.LiveStudioDanMuItemView;
import com.velnerix.bean.WSNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The host overlay's chat list: danmu and gift notifications in arrival order, one
 * LiveStudioDanMuItemView per row.
 */
public class LiveStudioDanMuAdapter extends BaseListAdapter<WSNotification> {

    public LiveStudioDanMuAdapter(Context ctx) {
        super(ctx);
        // Starting with an empty list, unlike the base class, lets appendData add to it without a
        // null check.
        arrayList = new ArrayList<WSNotification>();
    }

    public List<WSNotification> getDatas() {
        return arrayList;
    }

    /**
     * Overloads the base list version: one notification goes at the end and the list is redrawn at
     * once.
     */
    public void appendData(WSNotification data) {
        arrayList.add(data);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // The base clear does not refresh, so this override notifies, and the emptied list is
        // redrawn right away.
        super.clear();
        notifyDataSetChanged();
    }

    @Override
    protected View createConvertView(int position, ViewGroup parent) {
        return new LiveStudioDanMuItemView(ctx);
    }

    @Override
    protected void freshConvertView(int position, View convertView, ViewGroup parent) {
        ((LiveStudioDanMuItemView) convertView).updateView(getItem(position));
    }
}
