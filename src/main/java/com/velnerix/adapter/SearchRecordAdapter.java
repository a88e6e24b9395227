/*
 * Shows the caller's search records as one-line text rows, followed by one extra row labelled with
 * the clear-all string. The list is held as given, so changes to it show after the caller
 * refreshes.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

import java.util.List;

/**
 * The search history: one row per record of the caller's own list, then a clear-all row.
 */
public class SearchRecordAdapter extends BaseAdapter {

    private Context ctx;
    private List<String> records;

    public SearchRecordAdapter(Context ctx, List<String> records) {
        this.ctx = ctx;
        this.records = records;
    }

    @Override
    public int getCount() {
        // The clear-all row exists only when there are records: an empty list gives 0 rows, and
        // three records give 4, with position 3 as the clear row.
        return records.isEmpty() ? 0 : records.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The clear-all row has no item and gives null.
        return position < records.size() ? records.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Every row uses the platform's one-line layout, whose root is a TextView, so the cast
            // below holds.
            convertView = View.inflate(ctx, android.R.layout.simple_list_item_1, null);
        }
        TextView tv = (TextView) convertView;
        if (position < records.size()) {
            tv.setText(records.get(position));
        } else {
            tv.setText(R.string._search_record_clear);
        }
        return convertView;
    }
}
