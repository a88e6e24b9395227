/*
 * Search screen: shows hot keywords, topics and authors as expandable groups until the user
 * searches, then replaces them with grouped video and author results for the typed keyword. Past
 * keywords are kept in SharedPreferences as one comma-terminated string, mirrored in recordList
 * and capped at five when added. That list feeds a dropdown that can rerun a search or clear the
 * history. searchMode records which content is showing, and pull-to-refresh and back presses
 * follow it. SearchEvent posts from EventBus fill the box and run the same search path as the
 * keyboard action and the title-bar button.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerix.adapter.SearchAdapter;
import com.velnerix.adapter.SearchRecordAdapter;
import com.velnerix.bean.SearchBean;
import com.velnerix.bean.SearchHotResponse;
import com.velnerix.bean.SearchListResponse;
import com.velnerix.bean.event.SearchEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.XEListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 搜索
 */
public class SearchAty extends BaseLoadingAty implements XEListView.IXListViewListener {
    /**
     * This name matches the S.keyword extra written into the more-results intent strings below.
     */
    public static final String KEY_KEYWORD              = "keyword";
    /**
     * Preference key holding the history as entries that each end with a comma, for example a,b,.
     */
    private static final String KEY_SEARCH_RECORD       = "searchInfo";
    public static final String  PREFERENCES_NAME        = "SEARCH_RECORD";
    /**
     * Each result group shows at most this many items; a larger result set also gives the group a
     * link to the full list.
     */
    private static final int    MAX_RESULT_COUNT        = 4;
    /**
     * Last searched keyword, reused by pull-to-refresh and embedded in the more-results intents.
     */
    private String mKeyWord = "";
    /**
     * In-memory copy of the stored history string; addRecord, delRecord and clearRecord change it
     * and write it back.
     */
    private String searchInfo           = "";
    private SharedPreferences  preferences;
    private SharedPreferences.Editor editor;
    private ImageView clearButton;
    private EditText editText;
    private LinearLayout listViewLayout;
    /**
     * True while recordList has entries; it gates reopening the history dropdown.
     */
    private boolean hasRecord = false;
    private List<String> recordList               = new ArrayList<>();
    private SearchRecordAdapter searchRecordAdapter;
    private SearchAdapter searchAdapter;
    private XEListView searchView;
    /**
     * True while search results are shown and false while recommendations are; refresh and back
     * presses branch on it.
     */
    private boolean searchMode = false;
    private ArrayList<SearchBean> searchRecommendList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so SearchEvent posts reach this activity
        // only during that span.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventSearch(SearchEvent event) {
        // Puts the keyword in the box with the cursor at its end, then searches as if the user had
        // submitted it, so it is also recorded.
        editText.setText(event.key);
        editText.setSelection(editText.length());
        search();
    }

    @Override
    protected int getContentViewResId() {
        // The preferences and editor are opened here; getRecord and the record methods read these
        // fields.
        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        return R.layout.activity_search_aty;
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    @Override
    public void initView() {
        // The search box and clear icon live in a custom view placed in the navigation bar's
        // middle slot.
        View midView = LayoutInflater.from(this).inflate(R.layout.search_navigation_mid, null);
        clearButton = (ImageView) midView.findViewById(R.id.iv_clear);
        editText = (EditText) midView.findViewById(R.id.search_mid_edit);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(mTextWatcher);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Keyboard send or search actions and a hardware Enter all submit; anything else
                // falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the box reopens the history dropdown only when there is history.
                if (hasRecord)
                    listViewLayout.setVisibility(View.VISIBLE);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        getNavigationBar().setMiddleView(midView);
        getNavigationBar().setRightTitle(R.string._text_search, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        listViewLayout = (LinearLayout) findViewById(R.id.listview);
        ListView mListView = (ListView) findViewById(R.id.lv);
        searchView = (XEListView) findViewById(R.id.elistview);
        searchView.setXListViewListener(this);
        // Only pull-to-refresh is used; onLoadMore does nothing.
        searchView.setPullLoadEnable(false);

        recordList = getRecord();
        hasRecord = !recordList.isEmpty();
        searchRecordAdapter = new SearchRecordAdapter(this, recordList);
        mListView.setAdapter(searchRecordAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to recordList.size() is treated as the row after the last
                // record and clears the history.
                if (position == recordList.size()) {
                    clearRecord();
                } else {
                    mKeyWord = recordList.get(position);
                    editText.setText(mKeyWord);
                    editText.setSelection(editText.length());
                    // A picked past keyword is searched directly without addRecord, because it is
                    // already stored.
                    doSearch(mKeyWord);
                }
            }
        });
        // A click on the container itself hides the dropdown.
        listViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Common submit path: hides the keyboard and the history, then checks for a network and a
     * non-empty keyword before recording and searching. Text made only of spaces counts as
     * non-empty here.
     */
    private void search() {
        AndroidUtils.hideInputMethod(that);
        listViewLayout.setVisibility(View.GONE);
        if (AndroidUtils.isNetworkAvailable(that)) {
            mKeyWord = editText.getText().toString();
            if (mKeyWord.length() > 0) {
                addRecord(mKeyWord);
                doSearch(mKeyWord);
            } else {
                showToast(R.string._search_tips);
            }
        } else {
            showToast(R.string._text_no_net);
        }
    }

    @Override
    public void initData() {
        searchRecommendList = new ArrayList<>();
        searchAdapter = new SearchAdapter();
        searchView.setAdapter(searchAdapter);
        // Loading stays up until the hot-search request calls back.
        setLoadingView();
        getSearchRecommend();
    }

    private void getSearchRecommend() {
        HttpManager.loadData("get", "/hot-search", null,
                new OnRequestListener<SearchHotResponse>() {
            @Override
            public void loadDataSuccess(SearchHotResponse response) {
                hideLoadingView();
                searchView.stopRefresh();
                // A failed or null response leaves the current content and empty state as they
                // were; only the loading and refresh indicators stop.
                if (response != null && response.isSuccess()) {
                    searchRecommendList.clear();
                    if (response.data != null) {
                        // Each non-empty list becomes one group: TYPE_KEY for hot keywords,
                        // TYPE_TOPICS for hot topics and TYPE_AUTHOR for users. Null or empty
                        // lists add no group.
                        if (response.data.keywords != null && !response.data.keywords.isEmpty()) {
                            SearchBean keyword = new SearchBean();
                            keyword.group = new SearchBean.SearchGroupBean();
                            keyword.group.type = SearchBean.TYPE_KEY;
                            keyword.group.name = getString(R.string._search_hot_key);
                            keyword.list = response.data.keywords;
                            searchRecommendList.add(keyword);
                        }
                        if (response.data.topics != null && !response.data.topics.isEmpty()) {
                            SearchBean topics = new SearchBean();
                            topics.group = new SearchBean.SearchGroupBean();
                            topics.group.type = SearchBean.TYPE_TOPICS;
                            topics.group.name = getString(R.string._search_hot_topics);
                            topics.list = response.data.topics;
                            searchRecommendList.add(topics);
                        }
                        if (response.data.users != null && !response.data.users.isEmpty()) {
                            SearchBean users = new SearchBean();
                            users.group = new SearchBean.SearchGroupBean();
                            users.group.type = SearchBean.TYPE_AUTHOR;
                            users.group.name = getString(R.string._search_hot_author);
                            users.list = response.data.users;
                            searchRecommendList.add(users);
                        }
                    }
                    // Back in recommendation mode, so a refresh reloads the hot items.
                    searchMode = false;
                    // An empty list shows the recommendation-specific empty text.
                    updateContentView(searchRecommendList, R.string._search_empty_4_recommend);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                hideLoadingView();
                searchView.stopRefresh();
            }
        }, SearchHotResponse.class);
    }

    private void updateView() {
        // Hides the dropdown only once no history remains.
        if (!hasRecord)
            listViewLayout.setVisibility(View.GONE);
    }

    private List<String> getRecord() {
        searchInfo = preferences.getString(KEY_SEARCH_RECORD, "");
        List<String> list = new ArrayList<>();
        // An empty stored string gives an empty list; otherwise split drops the empty piece after
        // the final comma, so a,b, gives [a, b].
        if (searchInfo.length() != 0) {
            String[] temp = searchInfo.split(",");
            for (int i = 0; i < temp.length; i++) {
                list.add(temp[i]);
            }
        }
        return list;
    }

    private void addRecord(String newRecord) {
        // Duplicates are ignored, so a repeated keyword keeps its first position.
        if (!recordList.contains(newRecord)) {
            // With five entries already stored, the oldest one at index 0 is removed first, so
            // adding keeps the list at five or fewer.
            if (recordList.size() >= 5) {
                delRecord(recordList.get(0));
            }
            hasRecord = true;
            recordList.add(newRecord);
            searchRecordAdapter.notifyDataSetChanged();
            // Appends with a trailing comma to match the format getRecord splits and delRecord
            // searches for.
            searchInfo += newRecord + ",";
            editor.putString(KEY_SEARCH_RECORD, searchInfo);
            editor.apply();
        }
    }

    public void delRecord(String delRecord) {
        // Removes the whole entry together with its trailing comma from the stored string, then from
        // the in-memory list.
        searchInfo = ("," + searchInfo).replace("," + delRecord + ",", ",").substring(1);
        editor.putString(KEY_SEARCH_RECORD, searchInfo);
        editor.apply();
        // Only the first matching entry is removed from the list.
        if (recordList.contains(delRecord)) {
            recordList.remove(delRecord);
        }
        if (recordList.isEmpty()) {
            hasRecord = false;
            updateView();
        }
    }

    private void clearRecord() {
        recordList.clear();
        searchRecordAdapter.notifyDataSetChanged();
        searchInfo = "";
        editor.putString(KEY_SEARCH_RECORD, "");
        // Written with commit, which saves synchronously, while addRecord and delRecord use apply.
        editor.commit();
        hasRecord = false;
        updateView();
    }

    private void doSearch(String keyWord) {
        // 执行搜索
        setLoadingView();
        getSearchResult(keyWord);
        // The history is hidden after the request starts; the response fills the result list.
        listViewLayout.setVisibility(View.GONE);
    }

    private void getSearchResult(String keyWord) {
        // Searches all types; the same listener serves both new searches and refreshes.
        OkParams params = HttpManager.getSearchListParams("all", keyWord);
        HttpManager.loadData("post", "/search", params, searchRequestListener, SearchListResponse.class);
    }

    /**
     * Builds at most two groups, videos and then authors, each capped at MAX_RESULT_COUNT items.
     */
    OnRequestListener searchRequestListener = new OnRequestListener<SearchListResponse>() {

        @Override
        public void loadDataSuccess(SearchListResponse searchListResponse) {
            hideLoadingView();
            searchView.stopRefresh();
            searchMode = true;
            ArrayList<SearchBean> list = new ArrayList<>();
            // A null data block gives an empty list, which shows the result-specific empty text.
            if (searchListResponse.data != null) {
                if (searchListResponse.data.videos != null && !searchListResponse.data.videos.isEmpty()) {
                    SearchBean video = new SearchBean();
                    video.group = new SearchBean.SearchGroupBean();
                    video.group.type = SearchBean.TYPE_VIDEO;
                    video.group.name = getString(R.string._text_video);
                    int len = Math.min(MAX_RESULT_COUNT, searchListResponse.data.videos.size());
                    video.list = new ArrayList<>(MAX_RESULT_COUNT);
                    for (int i = 0; i < len; i++) {
                        video.list.add(searchListResponse.data.videos.get(i));
                    }
                    // When items were cut, the group gets an action holding an intent URI that
                    // opens SearchVideoAty with the keyword as a string extra; for example, 6
                    // videos show 4 plus this link.
                    if (len < searchListResponse.data.videos.size()) {
                        video.group.action = "{\"intent\":\"intent:#Intent;component="
                                + getPackageName() + "/" + SearchVideoAty.class.getName()
                                + ";S.keyword=" + mKeyWord + ";end\"}";
                    }
                    list.add(video);
                }
                if (searchListResponse.data.users != null && !searchListResponse.data.users.isEmpty()) {
                    SearchBean author = new SearchBean();
                    author.group = new SearchBean.SearchGroupBean();
                    // TYPE_AUTHOR is the same user group type used for the recommendations; results
                    // use TYPE_VIDEO for videos.
                    author.group.type = SearchBean.TYPE_AUTHOR;
                    author.group.name = getString(R.string._text_author);
                    int len = Math.min(MAX_RESULT_COUNT, searchListResponse.data.users.size());
                    author.list = new ArrayList<>(MAX_RESULT_COUNT);
                    for (int i = 0; i < len; i++) {
                        author.list.add(searchListResponse.data.users.get(i));
                    }
                    // Same cut-off rule as for videos, linking to SearchAuthorAty instead.
                    if (len < searchListResponse.data.users.size()) {
                        author.group.action = "{\"intent\":\"intent:#Intent;component="
                                + getPackageName() + "/" + SearchAuthorAty.class.getName()
                                + ";S.keyword=" + mKeyWord + ";end\"}";
                    }
                    list.add(author);
                }
            }
            updateContentView(list, R.string._search_empty_4_result);
        }

        @Override
        public void loadDataError(Throwable t) {
            hideLoadingView();
            searchView.stopRefresh();
            showToast(R.string._get_data_failed);
        }
    };

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String key = editText.getText().toString();
            // The clear icon shows only while the box has text; INVISIBLE keeps its space in the
            // bar.
            if (!StringUtils.isEmpty(key)) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void updateContentView(ArrayList<SearchBean> list, int emptyResId) {
        searchAdapter.setData(list);
        // Every group is expanded so its items appear without a tap.
        if (list != null && !list.isEmpty()) {
            int len = searchAdapter.getGroupCount();
            for (int i = 0; i < len; i++) {
                searchView.expandGroup(i);
            }
            hideEmptyView();
        } else {
            setEmptyText(emptyResId);
            showEmptyView();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the history dropdown, then returns from results to recommendations,
        // and only after that leaves the screen.
        if (listViewLayout.getVisibility() == View.VISIBLE) {
            listViewLayout.setVisibility(View.GONE);
        } else if (searchMode) {
            // Shows the recommendations already loaded, without a new request.
            updateContentView(searchRecommendList, R.string._search_empty_4_recommend);
            searchMode = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // Refresh repeats the last keyword search or reloads the hot items, depending on the mode.
        if (searchMode) {
            getSearchResult(mKeyWord);
        } else {
            getSearchRecommend();
        }
    }

    @Override
    public void onLoadMore() {
    }
}
