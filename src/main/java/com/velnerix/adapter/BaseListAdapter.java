package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of T. A row view is made once by createConvertView and bound by
 * freshConvertView each time it is shown.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context ctx;
    /**
     * Null until data is set; getCount is then 0.
     */
    protected List<T> arrayList;

    public BaseListAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public List<T> getList() {
        return arrayList;
    }

    /**
     * Keeps a copy of the given rows (none for null) and refreshes the list.
     */
    public void setDatas(List<T> datas) {
        arrayList = new ArrayList<T>();
        if (datas != null) {
            arrayList.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void appendData(List<T> datas) {
        if (arrayList == null) {
            arrayList = new ArrayList<T>();
        }
        if (datas != null) {
            arrayList.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the rows without refreshing; callers refresh or append next.
     */
    public void clear() {
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    @Override
    public int getCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createConvertView(position, parent);
        }
        freshConvertView(position, convertView, parent);
        return convertView;
    }

    protected abstract View createConvertView(int position, ViewGroup parent);

    protected abstract void freshConvertView(int position, View convertView, ViewGroup parent);
}
