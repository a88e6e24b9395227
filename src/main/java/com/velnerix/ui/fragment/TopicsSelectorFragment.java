/*
 * Lets the user pick a topic from the popular list or create a new one, and hands the chosen topic
 * back to the calling activity as its result. initView builds a two-column RecyclerView grid, adds
 * it as a header of the base list, and puts a text field with an OK action in the navigation bar.
 * initData calls onRefresh, the base class loads "/topic/popular" as a TopicsListResponse, and
 * onLoadSuccess stores the topics and redraws the grid through updateTopics. The OK action rejects
 * empty or already listed titles and otherwise posts "/topic/new", appending the returned topic to
 * the shared topicsList. Tapping a topic in the grid sets RESULT_OK with the item under "selected"
 * and finishes.
 */
package com.velnerix.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.TopicsAdapter;
import com.velnerix.adapter.holder.TopicsHolder;
import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.TopicsDetailResponse;
import com.velnerix.bean.TopicsListResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.TranDividerItemDecoration;
import com.velnerix.widget.WXEditText;

import java.util.ArrayList;

public class TopicsSelectorFragment extends BaseListFragment<TopicsListResponse> {

    /**
     * Number of grid columns, passed both to the GridLayoutManager and to TopicsAdapter so that
     * the adapter and the grid agree on the column count.
     */
    private static final int SPAN_COUNT = 2;

    private TopicsAdapter mAdapter;

    private WXEditText mEditView;
    private RecyclerView mTopicsView;

    /**
     * Topics shown in the grid. It stays null until the first successful load or creation, is
     * replaced on each load, is appended to by createTopics, and is scanned by the OK action for
     * duplicates.
     */
    private ArrayList<TopicsBean> topicsList;

    @Override
    public void initView() {
        super.initView();

        int outSpace = AndroidUtils.dip2px(getActivity(), 10);
        int space = AndroidUtils.dip2px(getActivity(), 15);

        mTopicsView = new RecyclerView(getActivity());
        mTopicsView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The 15dp padding goes on the left, top and right only; the bottom stays at 0.
        mTopicsView.setPadding(space, space, space, 0);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), SPAN_COUNT);
        mTopicsView.setLayoutManager(manager);
        // Two decorations with the same 10dp spacing, one vertical and one horizontal.
        mTopicsView.addItemDecoration(new TranDividerItemDecoration(GridLayoutManager.VERTICAL, outSpace));
        mTopicsView.addItemDecoration(new TranDividerItemDecoration(GridLayoutManager.HORIZONTAL, outSpace));

        // As a header, the grid scrolls inside the base class's list. The list's own adapter below
        // has no rows of its own to draw.
        getListView().addHeaderView(mTopicsView);
        getListView().setAdapter(new BaseListAdapter<TopicsBean>(getActivity()) {
            @Override
            protected View createConvertView(int position, ViewGroup parent) {
                return null;
            }

            @Override
            protected void freshConvertView(int position, View convertView, ViewGroup parent) {
            }
        });

        // The text field sits in the navigation bar's middle slot, and the OK button on the right
        // reads its current text.
        View midVew = View.inflate(getActivity(), R.layout.navigation_mid_topics_add, null);
        mEditView = (WXEditText) midVew.findViewById(R.id.et_content);
        getNavigationBar().setMiddleView(midVew);

        setRightTitle(R.string._text_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is trimmed before both checks, so "  abc " counts as "abc" for the
                // empty test and for duplicate matching.
                String title = mEditView.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    // 提示输入话题
                    showToast(R.string._topics_empty_4_create);
                } else {
                    if (topicsList != null && !topicsList.isEmpty()) {
                        for (TopicsBean item : topicsList) {
                            // The match is exact and case-sensitive: "Music" and "music" count as
                            // different titles, so the new one is sent.
                            if (item.title.equals(title)) {
                                // 话题已经存在
                                showToast(R.string._topics_exist_4_create);
                                return;
                            }
                        }
                    }

                    // 创建一个话题
                    createTopics(title);
                }
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        // Loads as soon as data initialisation runs, without waiting for a user refresh.
        onRefresh();
    }

    @Override
    public Class getClazz() {
        return TopicsListResponse.class;
    }

    @Override
    public String getUrl() {
        return "/topic/popular";
    }

    @Override
    public void onLoadSuccess(TopicsListResponse response, boolean isRefresh) {
        // A null or unsuccessful response leaves topicsList and the grid unchanged and shows no
        // toast.
        if (response != null && response.isSuccess()) {
            // The whole reference is replaced, so topics added locally by createTopics are dropped
            // unless the server returns them again.
            topicsList = response.data.topics;
            updateTopics();
        }
    }

    @Override
    public void onLoadError() {
        showToast(R.string._get_data_failed);
    }


    /**
     * Creates the adapter and its click listener once, then on every call pushes the current
     * topicsList and attaches the adapter to the grid again.
     */
    private void updateTopics() {
        if (mAdapter == null) {
            mAdapter = new TopicsAdapter(SPAN_COUNT);
            mAdapter.setOnTopicsClickListener(new TopicsHolder.OnTopicsClickListener() {
                @Override
                public void onClick(TopicsBean item) {
                    // fixTopicsText is called on the item before it goes into the result intent,
                    // so the caller receives the item as it is after that call.
                    item.fixTopicsText();

                    // 直接把话题扔回去
                    Intent data = new Intent();
                    // The caller must read the extra under the same "selected" key, and putExtra
                    // requires TopicsBean to be Serializable or Parcelable.
                    data.putExtra("selected", item);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }

        mAdapter.setData(topicsList);
        mTopicsView.setAdapter(mAdapter);

    }

    private void createTopics(final String topicsName) {
        // The loading view stays up for the request; both the success and the error callbacks hide
        // it.
        setLoadingView();
        HttpManager.loadData("post", "/topic/new", new OkParams("title", topicsName), new OnRequestListener<TopicsDetailResponse>() {
            @Override
            public void loadDataSuccess(TopicsDetailResponse res) {
                hideLoadingView();

                if (res != null && res.isSuccess()) {
                    // 成功
                    if (topicsList == null) {
                        // Covers a topic created before any list has loaded.
                        topicsList = new ArrayList<TopicsBean>();
                    }
                    topicsList.add(res.data.topic);
                    updateTopics();

                    // The field is cleared only on success, so after a failure the typed title
                    // stays there and can be sent again.
                    mEditView.setText(null);

                } else {
                    // A server-side failure reuses the error path with a null cause, so it gets
                    // the same hide and toast.
                    loadDataError(null);
                }
            }

            @Override
            public void loadDataError(Throwable error) {
                hideLoadingView();
                showToast(R.string._topics_create_fail);
            }
        }, TopicsDetailResponse.class);
    }
}
