/*
 * Shows the user's followed accounts and fans in two swipeable tabs, with a search box in the
 * navigation bar and an alphabet side bar for jumping through the current list. onFragmentChanged
 * tracks whichever list is active, either a tab or a pushed search result, and moves a single
 * data-update listener onto it. Each update rebuilds a map from first letter to the first list
 * index with that letter, and touching a letter on the side bar scrolls the active list there.
 * Picking a user in any of the three lists opens a private-message screen for that user.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.adapter.PraiseUserOfVideoAdapter;
import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.UserBean;
import com.velnerix.huangfeng.R;
import com.velnerix.quicksidebar.QuickSideBarView;
import com.velnerix.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.PersonFansFragment;
import com.velnerix.ui.fragment.PersonIdolFragment;
import com.velnerix.ui.fragment.SearchAuthorFragment;
import com.velnerix.ui.interfaces.IUserDataQuickSideAble;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.CustomQuickSideBarTipsView;
import com.velnerix.widget.MGViewPager;
import com.velnerix.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 私信通讯录
 */
public class Contact4LetterAty extends BaseLoadingAty {

    private MGViewPager view_pager;
    private PagerSlidingTabStrip indicator;
    private PersonIdolFragment idolFragment;
    private PersonFansFragment fansFragment;
    private SearchAuthorFragment searchFragment;
    private EditText editText;
    private ImageView clearButton;
    private LinearLayout ll_fans;
    private QuickSideBarView quickSideBarView;
    /**
     * Maps each first letter to the index of the first user with that letter in the active list.
     * It is null until initSideBarView runs.
     */
    private ArrayMap<String, Integer> letters;
    /**
     * The list that currently feeds the side bar and receives its scroll requests.
     */
    private IUserDataQuickSideAble iUserDataQuickSideAble;
    private IUserDataQuickSideAble.OnDataUpdateListener onDataUpdateListener;
    private PraiseUserOfVideoAdapter.OnItemClickListener onItemClickListener;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.activity_contact_4_letter, null);
    }

    @Override
    public void initView() {
        super.initView();
        // The search box and its clear button live in this inflated middle view rather than in the
        // activity layout, so they are looked up on midView.
        View midView = View.inflate(that, R.layout.search_navigation_mid, null);
        getNavigationBar().setMiddleView(midView);
        getNavigationBar().setRightTitle(R.string._text_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        clearButton = (ImageView) midView.findViewById(R.id.iv_clear);
        editText = (EditText) midView.findViewById(R.id.search_mid_edit);
        ll_fans = (LinearLayout) findViewById(R.id.ll_fans);

        indicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        view_pager = (MGViewPager) findViewById(R.id.view_pager);
    }

    @Override
    public void initData() {
        super.initData();
        // Stores the current user's id on this activity's intent, where code reading getIntent()
        // can find it.
        getIntent().putExtra("userId", UserCenter.user().user_id);
        editText.setHint(R.string._message_contact_search_4_letter);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(mTextWatcher);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        String[] tabTitles = getResources().getStringArray(R.array._contact_4_letter_tab_title);

        idolFragment = new PersonIdolFragment();
        fansFragment = new PersonFansFragment();
        idolFragment.setOnItemClickListener(getOnItemClickListener());
        fansFragment.setOnItemClickListener(getOnItemClickListener());
        // Order matters here. Index 0 must be the idol list and index 1 the fans list, to match
        // the tab titles and the position check in onPageSelected.
        ArrayList<Fragment> fragments = new ArrayList<>(tabTitles.length);
        fragments.add(idolFragment);
        fragments.add(fansFragment);
        // Page 0 is shown first, so the idol list becomes the initial side bar source before any
        // swipe.
        onFragmentChanged(idolFragment);
        WXFragmentPagerAdapter<Fragment> dataFragmentPagerAdapter = new WXFragmentPagerAdapter<>(getSupportFragmentManager(), fragments);
        dataFragmentPagerAdapter.setTitles(tabTitles);
        view_pager.setAdapter(dataFragmentPagerAdapter);
        indicator.setViewPager(view_pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onFragmentChanged(position == 0 ? idolFragment : fansFragment);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Fires when the search fragment is pushed or popped. While that fragment is visible it
        // drives the side bar; otherwise the source returns to the tab on screen. Nothing happens
        // here until the first search creates the fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (searchFragment != null) {
                    if (searchFragment.isVisible()) {
                        onFragmentChanged(searchFragment);
                    } else {
                        onFragmentChanged(view_pager.getCurrentItem() == 0 ? idolFragment : fansFragment);
                    }
                }
            }
        });

        initSideBarView();
    }

    /**
     * One listener instance is shared by the idol, fans and search lists, so a tap behaves the
     * same in each.
     */
    @NonNull
    PraiseUserOfVideoAdapter.OnItemClickListener getOnItemClickListener() {
        if (onItemClickListener == null) {
            onItemClickListener = new PraiseUserOfVideoAdapter.OnItemClickListener() {
                @Override
                public void onClick(UserBean item) {
                    MessageLetterAty.startMessageLetterAty(that, item);
                }
            };
        }
        return onItemClickListener;
    }

    /**
     * An empty key is ignored. If a search fragment is already attached and has a view, it is
     * reused with the new key. Otherwise a new one is created and pushed onto the back stack, so
     * pressing back returns to the tabs.
     */
    private void search() {
        String key = editText.getText().toString();
        if (!StringUtils.isEmpty(key)) {
            if (searchFragment != null && searchFragment.isAdded() && searchFragment.getView() != null) {
                searchFragment.search(key);
            } else {
                // The new fragment is created without arguments. The keyword and the flag hiding
                // its title are placed on this activity's intent before the fragment is built.
                getIntent().putExtra(SearchAty.KEY_KEYWORD, key);
                getIntent().putExtra(SearchAuthorFragment.KEY_SHOW_TITLE, false);
                searchFragment = new SearchAuthorFragment();
                searchFragment.setOnItemClickListener(getOnItemClickListener());
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fl_search_content, searchFragment)
                        .addToBackStack("search")
                        .commit();
            }
        }
    }

    /**
     * Shows the clear button only while the box holds text. INVISIBLE keeps the button's space in
     * the layout, so the box does not shift.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            String key = editText.getText().toString();
            if (!StringUtils.isEmpty(key)) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Builds the side bar and its letter tip view from one layout and overlays them on the right
     * edge of fragment_content at full height. It also creates the letters map that the touch
     * handler reads.
     */
    private void initSideBarView() {
        View quickSideBarViewRoot = View.inflate(that, R.layout.item_contant4letter_quick_side_bar, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        quickSideBarView = (QuickSideBarView) quickSideBarViewRoot.findViewById(R.id.quickSideBarView);
        final CustomQuickSideBarTipsView quickSideBarTipsView = (CustomQuickSideBarTipsView) quickSideBarViewRoot.findViewById(R.id.quickSideBarTipsView);
        quickSideBarView.setOnQuickSideBarTouchListener(new OnQuickSideBarTouchListener() {
            @Override
            public void onLetterChanged(String letter, int position, float y) {
                quickSideBarTipsView.setText(letter, position, y);
                // A letter with no user in the current list only updates the tip and does not
                // scroll.
                if (letters.containsKey(letter)) {
                    // scroll to a position
                    iUserDataQuickSideAble.smoothScrollToPositionFromTop(letters.get(letter));
                }
            }

            @Override
            public void onLetterTouching(boolean touching) {
                // hide or show the letter tip view
                quickSideBarTipsView.setVisibility(touching ? View.VISIBLE : View.INVISIBLE);
                // The bar's selected state mirrors whether a finger is on it.
                quickSideBarView.setSelected(touching);
            }
        });
        letters = new ArrayMap<>();
        quickSideBarView.setLetters(Arrays.asList(getResources().getStringArray(R.array.quickSideBarLetters)));

        ((ViewGroup) findViewById(R.id.fragment_content)).addView(quickSideBarViewRoot, params);
    }

    /**
     * Created once and moved between lists by onFragmentChanged, so only the current source holds
     * it.
     */
    private IUserDataQuickSideAble.OnDataUpdateListener getOnDataUpdateListener() {
        if (onDataUpdateListener == null) {
            onDataUpdateListener = new IUserDataQuickSideAble.OnDataUpdateListener() {
                @Override
                public void onUpdate(List<UserBean> list) {
                    updateQuickSideBar(list);
                }
            };
        }
        return onDataUpdateListener;
    }

    /**
     * Does nothing until initSideBarView has created the bar, and a null list leaves the map
     * empty. Only the first index per letter is kept. For example, users with first letters A, A,
     * B give {A: 0, B: 2}, so touching B scrolls to index 2.
     */
    private void updateQuickSideBar(List<UserBean> list) {
        if (quickSideBarView != null) {
            letters.clear();
            if (list != null) {

                int len = list.size();
                for (int i = 0; i < len; i++) {
                    UserBean bean = list.get(i);
                    String letter = bean.getFirstLetter();
                    if (!letters.containsKey(letter)) {
                        letters.put(letter, i);
                    }
                }
            }
        }
    }

    /**
     * A null source is ignored. The old source's listener is cleared before the new one is set, so
     * only the current source carries it. When setOnDataUpdateListener returns true, the map is
     * rebuilt at once from getUseData().
     */
    private void onFragmentChanged(IUserDataQuickSideAble cur) {
        if (cur != null) {
            if (iUserDataQuickSideAble != null) {
                iUserDataQuickSideAble.setOnDataUpdateListener(null);
            }
            this.iUserDataQuickSideAble = cur;
            boolean need = this.iUserDataQuickSideAble.setOnDataUpdateListener(getOnDataUpdateListener());
            if (need) {
                updateQuickSideBar(iUserDataQuickSideAble.getUseData());
            }
        }
    }
}
