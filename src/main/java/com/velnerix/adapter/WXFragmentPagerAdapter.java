/*
 * Serves pages straight from the given fragment list, and titles from an optional array that can
 * be set at any time.
 */
package com.velnerix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of fragments; page i is titled titles[i] once setTitles is called.
 */
public class WXFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private final List<T> mFragments;
    private String[] mTitles;

    public WXFragmentPagerAdapter(FragmentManager fm, List<T> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void setTitles(String[] titles) {
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles, or past the end of a shorter array, a page has no title: with two titles
        // and three fragments, page 2 gets null.
        return mTitles != null && position < mTitles.length ? mTitles[position] : null;
    }
}
