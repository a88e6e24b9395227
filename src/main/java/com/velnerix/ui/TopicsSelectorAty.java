/*
 * Hosts TopicsSelectorFragment in the single-fragment layout, adding it only on a fresh start:
 * after recreation the fragment manager restores the tagged fragment, and adding it again would
 * put two in the container.
 */
package com.velnerix.ui;

import android.os.Bundle;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.TopicsSelectorFragment;

/**
 * Picks or creates a topic; TopicsSelectorFragment returns it as the extra "selected".
 */
public class TopicsSelectorAty extends BaseAty {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TopicsSelectorFragment(), "topics_selector").commitAllowingStateLoss();
    }
}
