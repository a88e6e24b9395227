/*
 * Hosts a two-tab pager of level details and tasks under a shared tab strip, and opens on the tab
 * named by an index extra.
 */
package com.velnerix.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.LevelDetailFragment;
import com.velnerix.ui.fragment.TaskFragment;
import com.velnerix.widget.NavigationBar;
import com.velnerix.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

public class TaskAndLevelAty extends BaseAty {
    /**
     * Pager positions. They must match the order in which onCreate adds the fragments: level at 0,
     * task at 1.
     */
    public static final int INDEX_LEVEL = 0;
    public static final int INDEX_TASK = 1;

    private static final String KEY_INDEX = "index";

    /**
     * index should be INDEX_LEVEL or INDEX_TASK, and it is passed through unchanged as the
     * starting page.
     */
    public static void start(Context context, int index) {
        // Launches only from a plugin host activity; with any other context this call does
        // nothing.
        if (context instanceof BasePluginFragmentActivity) {
            WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), TaskAndLevelAty.class);
            intent.putExtra(KEY_INDEX, index);
            ((BasePluginFragmentActivity) context).startPluginActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_and_level);
        ((NavigationBar) findViewById(R.id.navigation_bar)).setTitle(R.string._text_mine);
        PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_content);
        // The string array must list the level title first and the task title second, in step with
        // the fragment list below.
        String[] tabTitles = getResources().getStringArray(R.array._task_tab_title);
        ArrayList<Fragment> list = new ArrayList<>();
        list.add(new LevelDetailFragment());
        list.add(new TaskFragment());
        WXFragmentPagerAdapter<Fragment> pagerAdapter = new WXFragmentPagerAdapter<>(getSupportFragmentManager(), list);
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        // Without an index extra, the level tab is shown.
        viewPager.setCurrentItem(getIntent().getIntExtra(KEY_INDEX, INDEX_LEVEL));
    }
}
