/*
 * Drives an expandable list of search result sections, one group per SearchBean with a header and
 * typed children. Key and topic sections each have a single child holding a grid RecyclerView,
 * video sections pair two videos per child row, and other sections give one child per element.
 * getChildView builds the child view by group type, reusing author and video rows through a
 * view-type tag while rebuilding key and topic grids on every call. Header taps run the group's
 * action command, and key taps post a SearchEvent on the default EventBus.
 */
package com.velnerix.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velnerix.adapter.holder.SearchKeyHolder;
import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.adapter.holder.VideoSmallItem;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.SearchBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.event.SearchEvent;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommandUtils;
import com.velnerix.widget.TranDividerItemDecoration;
import com.velnerix.widget.VideoAuthorInfoView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 搜索全部列表
 * 
 */
public class SearchAdapter extends BaseExpandableListAdapter {
    /**
     * Each element pairs a group header with a raw list whose element type depends on group.type.
     */
    private List<SearchBean> list;
    /**
     * One dp in pixels for grid spacing, and the height passed to each small video row holder.
     */
    private int dip1, videoHeight;

    public SearchAdapter() {
        dip1 = AndroidUtils.dip2px(VelnerixApp.getAppContext(), 1);
        videoHeight = VideoCellSmall.getSmallVideoHeight(VelnerixApp.getAppContext());
    }

    /**
     * Replaces the sections by reference and tells the list to redraw.
     */
    public void setData(List<SearchBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        SearchBean searchBean = list.get(groupPosition);
        // A null or empty list yields no children whatever the type.
        if (searchBean.list != null && !searchBean.list.isEmpty()) {
            switch (searchBean.group.type) {
                case SearchBean.TYPE_KEY:
                case SearchBean.TYPE_TOPICS:
                    count = 1;
                    break;
                // Rows are rounded up: 5 videos give 5/2 + 5%2 = 2 + 1 = 3 rows, the last one half
                // filled.
                case SearchBean.TYPE_VIDEO:
                    // two videos per row
                    count = searchBean.list.size() / 2 + searchBean.list.size() % 2;
                    break;
                // Each element becomes its own row, as author sections are bound in getChildView.
                default:
                    count = searchBean.list.size();
                    break;
            }
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition).group;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).list.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_choiceness_group, null);
            groupHolder.convertView = convertView;
            groupHolder.tv_category_name = (TextView) convertView.findViewById(R.id.tv_category_name);
            groupHolder.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        final SearchBean searchBean = list.get(groupPosition);

        groupHolder.tv_category_name.setText(searchBean.group.name);
        // INVISIBLE rather than GONE keeps the header's layout the same whether or not the more
        // label shows.
        groupHolder.tv_more.setVisibility(TextUtils.isEmpty(searchBean.group.action) ? View.INVISIBLE : View.VISIBLE);
        groupHolder.convertView.setBackgroundResource(TextUtils.isEmpty(searchBean.group.action) ? R.drawable.tran : R.drawable.tran_click_bg_on_main_bg);
        // A final copy lets the click listener reach this header's views.
        final GroupHolder holder = groupHolder;
        groupHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set on every header, but a tap does something only when the
                // group has an action.
                if (!TextUtils.isEmpty(searchBean.group.action)) {
                    WXIntent wxIntent = CommandUtils.parseCommand(searchBean.group.action);
                    // Starts the parsed command only when the header sits in a BaseAty.
                    if (wxIntent != null && holder.convertView.getContext() instanceof BaseAty) {
                        ((BaseAty) holder.convertView.getContext()).startPluginActivity(wxIntent);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SearchBean searchBean = list.get(groupPosition);
        View childView;
        switch (searchBean.group.type) {
            case SearchBean.TYPE_KEY:
                // A new grid is built on every call, so the whole key list lives in this single
                // child.
                List<String> hotKeyList = (List<String>) searchBean.list;
                RecyclerView hotKeyView = new RecyclerView(parent.getContext());
                childView = hotKeyView;
                hotKeyView.setLayoutManager(new GridLayoutManager(parent.getContext(), 2));
                // Two TranDividerItemDecoration instances, with 0 and with 1, each sized one dp.
                hotKeyView.addItemDecoration(new TranDividerItemDecoration(0, dip1));
                hotKeyView.addItemDecoration(new TranDividerItemDecoration(1, dip1));
                // The default key adapter lays out two keys per row and pads the last row with
                // empty keys.
                SearchKeyAdapter hotKeyAdapter = new SearchKeyAdapter();
                hotKeyAdapter.setData(hotKeyList);
                hotKeyAdapter.setOnKeyClickListener(new SearchKeyHolder.OnKeyClickListener() {
                    @Override
                    public void onClick(String key) {
                        EventBus.getDefault().post(new SearchEvent(key));
                    }
                });
                hotKeyView.setAdapter(hotKeyAdapter);
                break;
            case SearchBean.TYPE_TOPICS:
                // Topics use a three-column grid, built fresh on each call like the key grid.
                List<TopicsBean> topicsList = (List<TopicsBean>) searchBean.list;
                RecyclerView topicsView = new RecyclerView(parent.getContext());
                topicsView.setLayoutManager(new GridLayoutManager(parent.getContext(), 3));
                topicsView.addItemDecoration(new TranDividerItemDecoration(0, dip1));
                topicsView.addItemDecoration(new TranDividerItemDecoration(1, dip1));
                TopicsAdapter topicsAdapter = new TopicsAdapter();
                topicsAdapter.setData(topicsList);
                topicsView.setAdapter(topicsAdapter);
                childView = topicsView;
                break;
            case SearchBean.TYPE_AUTHOR:
                VideoAuthorInfoView authorInfoView;
                // The view-type tag marks a reusable author view; any other recycled view is
                // replaced by a new one.
                if (convertView == null || convertView.getTag(R.id.id_video_view_type) == null
                        || SearchBean.TYPE_AUTHOR != Integer.valueOf(convertView.getTag(R.id.id_video_view_type).toString())) {
                    authorInfoView = new VideoAuthorInfoView(parent.getContext());
                    convertView = authorInfoView;
                    convertView.setTag(R.id.id_video_view_type, SearchBean.TYPE_AUTHOR);
                } else {
                    authorInfoView = (VideoAuthorInfoView) convertView;
                }
                List<UserBean> authorList = (List<UserBean>) searchBean.list;
                authorInfoView.updateView(authorList.get(childPosition));
                childView = authorInfoView;
                break;
            case SearchBean.TYPE_VIDEO:
                VideoSmallItem holder;
                // Video rows carry both the view-type tag and the holder as the plain tag, so both
                // are set on inflation.
                if (convertView == null || convertView.getTag() == null
                        || SearchBean.TYPE_VIDEO != Integer.valueOf(convertView.getTag(R.id.id_video_view_type).toString())) {
                    convertView = View.inflate(parent.getContext(), R.layout.item_choiceness_child, null);
                    holder = new VideoSmallItem(convertView, videoHeight);
                    convertView.setTag(R.id.id_video_view_type, SearchBean.TYPE_VIDEO);
                    convertView.setTag(holder);
                } else {
                    holder = (VideoSmallItem) convertView.getTag();
                }
                List<MediaBean> videoList = (List<MediaBean>) searchBean.list;
                // A row takes elements childPosition*2 and childPosition*2+1; with 5 videos, row 2
                // takes index 4, and index 5 is not below 5, so beans[1] stays null.
                MediaBean[] beans = new MediaBean[2];
                beans[0] = videoList.get(childPosition * 2);
                if (childPosition * 2 + 1 < videoList.size()) {
                    beans[1] = videoList.get(childPosition * 2 + 1);
                }
                holder.update(beans);
                childView = convertView;
                break;
            default:
                // Unknown group types get an empty placeholder view.
                childView = new View(parent.getContext());
                break;
        }
        return childView;
    }

    /**
     * Header views cached as the header's tag when it is first inflated.
     */
    private static class GroupHolder {
        View convertView;
        TextView tv_category_name;
        TextView tv_more;
    }
}
