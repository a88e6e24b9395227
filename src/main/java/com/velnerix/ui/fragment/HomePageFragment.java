/*
 * Builds the home screen: a banner, a horizontal category strip, a grid of topics for the selected
 * category and a three-page pager of that category's video lists. On view creation and on every
 * resume it requests /home. The response fills the banner and category strip and selects the
 * category at curCategoryIndex. Selecting a category, whether from that response or from a
 * CategoryCheckedEvent, shows its topics, writes its category_id into the host activity's intent
 * and refreshes each child page that implements IRefreshable. Two nested DragTopLayouts are
 * coordinated: topics dragging is enabled when the banner panel reaches ratio 0 or COLLAPSED, and
 * disabled otherwise.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.CategoryAdapter;
import com.velnerix.adapter.TopicsAdapter;
import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.bean.BannerBean;
import com.velnerix.bean.CategoryBean;
import com.velnerix.bean.HomeResponse;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.CategoryCheckedEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.SearchAty;
import com.velnerix.ui.base.BaseFragment;
import com.velnerix.ui.interfaces.IRefreshable;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.DragTopLayout;
import com.velnerix.widget.PagerSlidingTabStrip;
import com.velnerix.widget.TranDividerItemDecoration;
import com.velnerix.widget.banner.MyBanner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomePageFragment extends BaseFragment implements IRefreshable, View.OnClickListener {


    /**
     * homeTab
     */
    private RecyclerView mHomeTabView;
    private CategoryAdapter mHomeTabAdapter;

    /**
     * topics
     */
    private RecyclerView mTopicsView;
    private TopicsAdapter mTopicsAdapter;

    /**
     * other
     */
    private PagerSlidingTabStrip mIndicator;
    private ViewPager mViewPager;

    private DragTopLayout mDragLayoutBanner;
    private DragTopLayout mDragLayoutTopics;
    private MyBanner myBanner;

    /**
     * Child pages in pager order: latest, popular, forecast.
     */
    private ArrayList<Fragment> fragmentsList;

    /**
     * Index into the last received categories; set by CategoryCheckedEvent and read when /home
     * data arrives to pick the topics shown.
     */
    private int curCategoryIndex = 0;


    public HomePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so category taps reach
        // onEventMainThread.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // initView must run first, because initData needs the pager and tab strip, and the
        // loadData response needs the RecyclerViews and drag layouts.
        initView(rootView);
        initData();
        loadData();
        return rootView;
    }

    private void initData() {
        String[] titles = getResources().getStringArray(R.array._home_indicator_title);
        fragmentsList = new ArrayList<>();
        fragmentsList.add(new CategoryVideosFragment());
        fragmentsList.add(new CategoryPopularVideoFragment());
        fragmentsList.add(new ForecastListFragment());
        WXFragmentPagerAdapter<Fragment> mFragmentAdapter = new WXFragmentPagerAdapter<>(getChildFragmentManager(), fragmentsList);
        mFragmentAdapter.setTitles(titles);
        mViewPager.setAdapter(mFragmentAdapter);
        mIndicator.setViewPager(mViewPager);
        // Index 1 is CategoryPopularVideoFragment in the list built above.
        mViewPager.setCurrentItem(1); // 默认显示视频广场
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event event) {
        // Other Event types are ignored; a tapped category shows its topics, sends the pager back
        // to page 1 and reloads the child lists.
        if (event != null && event instanceof CategoryCheckedEvent) {
            CategoryCheckedEvent checkedEvent = (CategoryCheckedEvent) event;
            updateTopics(checkedEvent.bean, true);
            curCategoryIndex = checkedEvent.index;
        }

    }

    /**
     * initDragView casts the root view itself to DragTopLayout, so the inflated layout's root must
     * be one.
     */
    public void initView(View view) {
        initDragView(view);
        view.findViewById(R.id.iv_search).setOnClickListener(this);
        initRecyclerView(view);
        mIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
    }

    private void initRecyclerView(View view) {
        /*
        HomeTab
         */
        mHomeTabView = (RecyclerView) view.findViewById(R.id.rv_home_tab);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setSmoothScrollbarEnabled(false);
        mHomeTabView.setLayoutManager(linearLayoutManager);

        /**
         * Topics
         */
        mTopicsView = (RecyclerView) view.findViewById(R.id.rv_topics);
        // Topics are laid out three per row, with 1 dp dividers in both directions.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gridLayoutManager.offsetChildrenHorizontal(AndroidUtils.dip2px(getActivity(), 1));
        gridLayoutManager.offsetChildrenVertical(AndroidUtils.dip2px(getActivity(), 1));
        mTopicsView.setLayoutManager(gridLayoutManager);
        int w = AndroidUtils.dip2px(getActivity(), 1);
        mTopicsView.addItemDecoration(new TranDividerItemDecoration(GridLayoutManager.VERTICAL, w));
        mTopicsView.addItemDecoration(new TranDividerItemDecoration(GridLayoutManager.HORIZONTAL, w));
    }

    private void initDragView(View view) {
        if (view != null) {
            // The root view is the banner's drag layout; the topics drag layout is found inside
            // it.
            mDragLayoutBanner = (DragTopLayout) view;
            mDragLayoutTopics = (DragTopLayout) view.findViewById(R.id.dtl_topics);
            myBanner = (MyBanner) view.findViewById(R.id.slideshowView);

            mDragLayoutBanner.listener(new DragTopLayout.SimplePanelListener() {
                @Override
                public void onSliding(float ratio) {
                    if (ratio == 0) {
                        // banner滑到底部才允许topics展开
                        mDragLayoutTopics.setDragEnable(true);
                    } else {
                        mDragLayoutTopics.setDragEnable(false);
                    }
                }

                @Override
                public void onPanelStateChanged(DragTopLayout.PanelState state) {
                    if (state == DragTopLayout.PanelState.COLLAPSED) {
                        // banner已经滑到底部，不让其继续滑了
                        mDragLayoutBanner.setDragEnable(false);
                        mDragLayoutTopics.setDragEnable(true);
                    } else if (state == DragTopLayout.PanelState.EXPANDED) {
                        /*
                          Banner滑上去后
                          滑动Topics，如果滑动到底部，则自动滑回到顶部
                         */
                        mDragLayoutTopics.openTopView(true);
                        mDragLayoutTopics.setDragEnable(false);
                    }
                }
            });
            // Starting state: neither panel over-drags, and topics stay locked until the banner
            // panel reports ratio 0 or COLLAPSED.
            mDragLayoutBanner.setOverDrag(false);
            mDragLayoutTopics.setOverDrag(false);
            mDragLayoutTopics.setDragEnable(false);

        }
    }


    private void setBannerData(List<BannerBean> list) {
        // An empty or missing list leaves the banner's current slides in place.
        if (list != null && !list.isEmpty()) {
            myBanner.setData(list);
            myBanner.setDurtion(5.0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets both drag panels and reloads /home, which reselects the category and
        // refreshes the child lists again.
        refresh();
    }

    private void loadData() {
        // A failed or unsuccessful response is ignored, leaving the screen as it was.
        HttpManager.loadData(getMethod(), getUrl(), getParams(), new OnRequestListener<HomeResponse>() {
            @Override
            public void loadDataSuccess(HomeResponse t) {
                if (t != null && t.isSuccess()) {
                    HomePageFragment.this.initData(t);
                }
            }

            @Override
            public void loadDataError(Throwable tr) {

            }
        }, getClazz());
    }

    public String getUrl() {
        return "/home";
    }

    public Class getClazz() {
        return HomeResponse.class;
    }

    @HttpManager.HttpMethod
    public String getMethod() {
        return "get";
    }

    private void initData(HomeResponse response) {
        // Banners and categories are applied independently, so a response missing either one
        // leaves that part unchanged.
        if (response.data.banners != null && !response.data.banners.isEmpty()) {
            setBannerData(response.data.banners);
        }
        if (response.data.categories != null && !response.data.categories.isEmpty()) {
            if (mHomeTabAdapter == null) {
                mHomeTabAdapter = new CategoryAdapter();
            }
            mHomeTabAdapter.setData(response.data.categories);
            mHomeTabView.setAdapter(mHomeTabAdapter);
            // A reload may return fewer categories, so an index that is out of range falls back
            // to the first category.
            if (curCategoryIndex >= response.data.categories.size()) {
                // Example: with curCategoryIndex 4 and three categories, index 0 is used.
                curCategoryIndex = 0;
            }
            // reset false keeps the current pager page, unlike a tapped category.
            updateTopics(response.data.categories.get(curCategoryIndex), false);
        }
    }

    /**
     * Sets the category's topics into a reused adapter, reopens the topics panel, optionally
     * returns the pager to page 1, then reloads that category's videos.
     */
    private void updateTopics(CategoryBean bean, boolean reset) {
        if (bean != null) {
            ArrayList<TopicsBean> topics = bean.topic;
            if (mTopicsAdapter == null) {
                mTopicsAdapter = new TopicsAdapter();
            }
            mTopicsAdapter.setData(topics);
            mTopicsView.setAdapter(mTopicsAdapter);
            if(mDragLayoutTopics != null) {
                mDragLayoutTopics.openTopView(false);
            }
            if(mViewPager != null && reset) {
                mViewPager.setCurrentItem(1);
            }

            // 按照category重新加载视频
            updateVideos(bean);


        }
    }

    private void updateVideos(CategoryBean bean) {
        if(getActivity() != null) {
            // The category id is passed through the host activity's intent, which
            // ForecastListFragment.getCategoryId reads, so it must be written before the children
            // are refreshed; nothing happens while detached.
            getActivity().getIntent().putExtra("category_id", bean.category_id);
            if(fragmentsList != null) {
                for (Fragment fragment : fragmentsList) {
                    // Only children implementing IRefreshable are refreshed.
                    if(fragment instanceof IRefreshable) {
                        ((IRefreshable) fragment).refresh();
                    }
                }
            }
        }
    }

    public OkParams getParams() {
        // The /home request carries no parameters.
        return null;
    }

    @Override
    public void refresh() {
        // Returns both panels to their starting state: banner open and draggable, topics open and
        // locked, matching initDragView.
        if (mDragLayoutBanner != null) {
            mDragLayoutBanner.openTopView(false);
            mDragLayoutBanner.setDragEnable(true);
        }
        if (mDragLayoutTopics != null) {
            mDragLayoutTopics.openTopView(false);
            mDragLayoutTopics.setDragEnable(false);
        }
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                // Search opens through the plugin host, so the host activity must be a
                // BasePluginFragmentActivity for the cast below.
                WXIntent wxIntent = new WXIntent(HomeAty.PACKAGE_NAME, SearchAty.class);
                ((BasePluginFragmentActivity) getActivity()).startPluginActivity(wxIntent);
                break;
        }
    }
}
