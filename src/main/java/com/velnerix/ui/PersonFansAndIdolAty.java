/*
 * Shows two tabs, the people a user follows and that user's followers, in a ViewPager with a tab
 * strip whose titles carry counts. initView must find the pager and strip before initData reads
 * the counts, starting tab, nickname and user id from the launching Intent and builds the
 * fragments and titles. While registered on EventBus, each DoAttentionEvent adjusts one count and
 * redraws its title: the fans tab when the page belongs to another user and the event is about
 * that user, the following tab when the page is the viewer's own.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.bean.event.DoAttentionEvent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.PersonFansFragment;
import com.velnerix.ui.fragment.PersonIdolFragment;
import com.velnerix.util.Utility;
import com.velnerix.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 关注和粉丝
public class PersonFansAndIdolAty extends BaseLoadingAty {

    /**
     * Intent extra keys set by the caller; CurrentItem selects the starting tab, 0 for following
     * and 1 for fans, matching the fragment order built in initData.
     */
    public static final String CurrentItem = "current_item";
    public static final String NICKNAME = "nickname";
    public static final String Relation_Fans_Num = "fans_num";
    public static final String Relation_Attention_Num= "attention_num";
    public static final String USER_ID = "userId";

    private ViewPager mPager;
    private PagerSlidingTabStrip indicator;
    private String[] tabTitles;
    private WXFragmentPagerAdapter<Fragment> pagerAdapter;
    private int fans_num;
    private int attention_num;
    protected String userId;
    /**
     * True when Utility.isSelf says the userId extra is not the current user; decides which count
     * a follow event changes.
     */
    protected boolean isNotSelf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAttention(DoAttentionEvent event) {
        
        // On another user's page only events whose authorId matches that user change the fan
        // count. Example: fans_num 0 and an unfollow event gives -1, which is clamped back to 0.
        if(isNotSelf) {
            if(event.authorId.equals(userId)) {
                fans_num = fans_num + (event.state ? 1 : -1);
                if(fans_num < 0) {
                    fans_num = 0;
                }
                // The title is rebuilt from the count through CreditEngine.getCredit4Show, then
                // the strip is asked to redraw.
                tabTitles[1] = getString(R.string.txt_relation_fans, CreditEngine.getCredit4Show(fans_num));
                indicator.notifyDataSetChanged();
            }
        }else {
            // On one's own page every follow or unfollow changes the following count, whatever the
            // author.
            attention_num = attention_num + (event.state ? 1 : -1);
            if(attention_num < 0) {
                attention_num = 0;
            }
            tabTitles[0] = getString(R.string.txt_relation_attentions, CreditEngine.getCredit4Show(attention_num));
            indicator.notifyDataSetChanged();
        }
    }

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        hideEmptyView();
        return that.getLayoutInflater().inflate(R.layout.activity_person_fans_idol, null);
    }

    @Override
    public void initData() {
        hideLoadingView();
        // Missing extras default to tab 0 and zero counts.
        int currentItem = that.getIntent().getIntExtra(CurrentItem, 0);
        fans_num = that.getIntent().getIntExtra(Relation_Fans_Num, 0);
        attention_num = that.getIntent().getIntExtra(Relation_Attention_Num, 0);
        ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
        Fragment personIdolFragment = new PersonIdolFragment();
        Fragment personFansFragment = new PersonFansFragment();

        fragmentsList.add(personIdolFragment);
        fragmentsList.add(personFansFragment);
        // Index 0 is the following title and index 1 the fans title, the same order as
        // fragmentsList; the event handler writes to these fixed slots.
        tabTitles = new String[2];
        tabTitles[0] = getString(R.string.txt_relation_attentions, CreditEngine.getCredit4Show(attention_num));
        tabTitles[1] = getString(R.string.txt_relation_fans, CreditEngine.getCredit4Show(fans_num));
        pagerAdapter = new WXFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), fragmentsList);
        pagerAdapter.setTitles(tabTitles);
        mPager.setAdapter(pagerAdapter);
        mPager.setCurrentItem(currentItem);
        indicator.setViewPager(mPager);
        mPager.setCurrentItem(currentItem);
        setTitle(that.getIntent().getStringExtra(NICKNAME));

        userId = getIntent().getStringExtra(USER_ID);
        // Set at the end of initData, after the tabs are built.
        isNotSelf = !Utility.isSelf(userId);
    }

    @Override
    public void initView() {
        indicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        mPager = (ViewPager) findViewById(R.id.vp_content);
    }

}
