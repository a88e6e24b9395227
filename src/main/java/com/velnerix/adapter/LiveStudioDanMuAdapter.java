package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnerix.adapter.holder.LiveStudioDanMuItemView;
import com.velnerix.bean.WSNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The host overlay's chat list: danmu and gift notifications in arrival order, one
 * LiveStudioDanMuItemView per row.
 */
public class LiveStudioDanMuAdapter extends BaseAdapter {

    private Context ctx;
    private List<WSNotification> list = new ArrayList<WSNotification>();

    public LiveStudioDanMuAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public List<WSNotification> getDatas() {
        return list;
    }

    public void appendData(WSNotification data) {
        list.add(data);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WSNotification getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new LiveStudioDanMuItemView(ctx);
        }
        ((LiveStudioDanMuItemView) convertView).updateView(getItem(position));
        return convertView;
    }
}
