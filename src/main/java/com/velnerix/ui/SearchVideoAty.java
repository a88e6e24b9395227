/*
 * Hosts SearchVideosFragment in the single-fragment layout. It is added only on a fresh start,
 * since after recreation the fragment manager restores the tagged fragment and a second add would
 * duplicate it.
 */
package com.velnerix.ui;

import android.os.Bundle;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.SearchVideosFragment;

/**
 * All videos found for the extra "keyword".
 */
public class SearchVideoAty extends BaseAty {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SearchVideosFragment(), "search_videos").commitAllowingStateLoss();
        }
    }
}
