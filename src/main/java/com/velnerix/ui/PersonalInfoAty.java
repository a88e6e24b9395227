/*
 * Hosts a profile page and chooses its fragment by comparing the UserId extra with the logged-in
 * user: one's own profile gets PersonalSelfInfoFragment, anyone else PersonalInfoFragment. Before
 * committing, initView writes flags into the activity's own Intent, IsHideNavFlag for both cases
 * and EXTRA_OUT for one's own profile. initData hides the activity's navigation bar.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.velnerix.base.UserCenter;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.PersonalInfoFragment;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;

/**
 * 个人信息界面
 */
public class PersonalInfoAty extends BaseLoadingAty {

    public static final String IsHideNavFlag = "isHideNav";
    public static final String UserIdFlag = "UserId";
    public static final String EXTRA_OUT = "out";

    /**
     * Starts this screen for the given user id under the UserId extra key.
     */
    public static void startPersonalHomepageAty(Context ctx, String user_id) {
        Intent intent = new Intent(ctx, PersonalInfoAty.class);
        intent.putExtra(UserIdFlag, user_id);
        ctx.startActivity(intent);
    }

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return that.getLayoutInflater().inflate(R.layout.activity_personalhomepage, null);
    }

    @Override
    public void initData() {
        getNavigationBar().setVisibility(View.GONE);
        
    }

    @Override
    public void initView() {
        FragmentTransaction transaction = that.getSupportFragmentManager().beginTransaction();
        Fragment fragment = null; 
        // Own profile only when logged in with a non-null user id equal to the extra; a missing
        // extra never matches, so it falls to the other-user fragment.
        if(UserCenter.isLogin() && UserCenter.user().user_id != null && UserCenter.user().user_id.equals(getIntent().getStringExtra(UserIdFlag))) {
            fragment = new PersonalSelfInfoFragment();
            // The flags are stored on the activity's Intent, so code that later reads getIntent()
            // sees them.
            getIntent().putExtra(IsHideNavFlag, false);
            getIntent().putExtra(EXTRA_OUT, true);
        }else {
            fragment = new PersonalInfoFragment();
            getIntent().putExtra(IsHideNavFlag, true);
        }
        transaction.replace(R.id.fl_fragment, fragment);
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
