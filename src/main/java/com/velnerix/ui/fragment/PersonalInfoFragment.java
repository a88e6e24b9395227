/*
 * Shows one user's profile page, chosen by a user id taken from the host activity's intent.
 * initView finds the drag layout and header container and then builds the header, and initData
 * sets up two tabs and reads the user id. Each onResume reloads the profile through
 * perInfoCallBack into refreshCountBar, which fills the header and starts the live lookup in
 * getLiveEvent. Follow and unfollow go through doFollow, which sends the user to login when needed
 * and runs again on a successful LoginResultEvent. The fragment is on the default EventBus from
 * onCreateFragmentView until onDestroy.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.UserBeanResponse;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.bean.event.DoAttentionEvent;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.engine.CreditEngine;
import com.velnerix.engine.PersonalEngine;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.ImagePreviewAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.MessageLetterAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.base.BaseTitleFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.DragTopLayout;
import com.velnerix.widget.PagerSlidingTabStrip;
import com.velnerix.widget.VideoAuthorInfoView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人主页
 */
public class PersonalInfoFragment extends BaseTitleFragment {
    /**
     * Counts failed live lookups in a row, shared by every getLiveEvent call and its retries. A
     * usable answer resets it to 0, and retries stop once it passes 3.
     */
    private int liveErrorCount;
    private View headerView;
    private DragTopLayout drag_layout;
    private View mRootView;

    /**
     * Tab labels from the _personal_tab array, given to the pager adapter in initData.
     */
    private String[] tabTitles;
    private PagerSlidingTabStrip indicator;
    private ViewPager mPager;
    private LinearLayout top_view;

    private RelativeLayout rl_live_info;
    private RoundedImageView riv_portrait;
    private TextView tv_level;

    private RoundedImageView riv_live;
    private TextView tv_playcount;

    /**
     * Set only by initLiveInfo and null until a live video is found, so a click on the live block
     * does nothing before then.
     */
    private MediaBean liveBean;// 直播信息
    /**
     * Read from the activity intent in initData. fetchPerInfo builds "/users/" + userId from it,
     * and the live lookup and fans page use it too.
     */
    private String userId;


    private TextView tv_attention_state; // 关注
    private TextView tv_fans; // 粉丝
    private TextView tv_attention; // 关注
    private TextView tv_nickname; // 用户昵称
    /**
     * Null until the first profile load succeeds, then replaced on each later success. Click
     * handlers that need it return early while it is null.
     */
    private UserBean perInfo;

    /**
     * Becomes true on the first successful profile load. After that, a failed reload on a later
     * resume leaves the shown data as it is instead of closing the page.
     */
    private boolean isLoadingFinish = false;

    @Override
    protected View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_personal_homepage, null);
        // Registered here and unregistered in onDestroy, so events are received from view creation
        // until the fragment is destroyed.
        EventBus.getDefault().register(this);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only a LoginResultEvent with code PERSONALHOMEPAGEFRAGMENT_DOFOLLOW is handled. That is the
     * request code doFollow passes to toLogin, so a successful login resumes the follow action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event == null) {
            return;
        }
        if (event instanceof LoginResultEvent) {
            switch (((LoginResultEvent) event).login_result_callback) {
                case LoginResultEvent.PERSONALHOMEPAGEFRAGMENT_DOFOLLOW:
                    if (((LoginResultEvent) event).isSuccess) {
                        doFollow();
                    }
                    break;
            }
        }
    }


    /**
     * 初始化个人主页头部
     */
    private void initPersionalHead() {
        // Inflated with no parent and then added to top_view at the end of this method, so
        // top_view must already be assigned, as initView does before calling here.
        headerView = View.inflate(getActivity(), R.layout.item_personal_info_header, null);
        riv_portrait = (RoundedImageView) headerView.findViewById(R.id.riv_portrait);
        tv_level = (TextView) headerView.findViewById(R.id.tv_level);
        tv_attention_state = (TextView) headerView.findViewById(R.id.tv_attention_state);// 关注状态

        tv_nickname = (TextView) headerView.findViewById(R.id.tv_nickname);// 昵称
        tv_attention = (TextView) headerView.findViewById(R.id.tv_attention);// 关注
        tv_fans = (TextView) headerView.findViewById(R.id.tv_fans);// 粉丝

        // 点击
        riv_portrait.setOnClickListener(this);
        headerView.findViewById(R.id.fl_attention).setOnClickListener(this);
        headerView.findViewById(R.id.iv_message).setOnClickListener(this);
        headerView.findViewById(R.id.rl_attention).setOnClickListener(this);
        headerView.findViewById(R.id.rl_fans).setOnClickListener(this);
        top_view.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));// 添加头部信息
    }

    /**
     * 初始化直播信息
     */
    private void initLiveInfo(MediaBean event) {
        this.liveBean = event;
        // The drag layout flag is set while the live block is shown and cleared 100 ms later on
        // the UI thread by the posted Runnable below.
        drag_layout.setExpandableTextViewGrigger(true);
        rl_live_info = (RelativeLayout) headerView.findViewById(R.id.rl_live_info);
        riv_live = (RoundedImageView) headerView.findViewById(R.id.riv_live);
        tv_playcount = (TextView) headerView.findViewById(R.id.tv_playcount);// 在线人数
        rl_live_info.setOnClickListener(this);

        ViewGroup.LayoutParams layoutParams = rl_live_info.getLayoutParams();
        // Height = (screen width − 60dp) × 266 / 600. For example, on a 1080 px wide screen at
        // density 3, 60dp is 180 px, so (1080 − 180) × 266 / 600 = 399 px. The params object is
        // changed in place.
        layoutParams.height = (int) ((getScreenWidth() - AndroidUtils.dip2px(getActivity(), 60)) * 266f / 600);

        // The cover is loaded only when images has at least one entry. Otherwise riv_live keeps
        // whatever it showed before.
        if (event.images != null && event.images.length > 0) {
            ImageLoader.getInstance().displayImage(event.getCoverUrl(), riv_live);
        }
        // The online count is joined to a localized suffix string.
        tv_playcount.setText(event.online + getString(R.string._video_count_live));
        rl_live_info.setVisibility(View.VISIBLE);

        drag_layout.postDelayed(new Runnable() {

            @Override
            public void run() {
                drag_layout.setExpandableTextViewGrigger(false);
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.riv_portrait:// 大头像
                // The portrait preview opens only after a profile has loaded.
                if (perInfo != null)
                    ImagePreviewAty.start(getActivity(), perInfo.photo);
                break;

            case R.id.rl_attention:// 关注了多少人
                toFan_and_idol(PersonalEngine.INDEX_ATTENTION);
                break;

            case R.id.rl_fans:// 被多少人关注
                toFan_and_idol(PersonalEngine.INDEX_FANS);
                break;

            case R.id.fl_attention:// 关注
                doFollow();
                break;

            case R.id.iv_message:// 私信
                // Messaging needs both a loaded profile and a logged-in user. Unlike following, a
                // logged-out user only gets a toast and is not sent to login.
                if (perInfo != null) {
                    if (UserCenter.isLogin()) {
                        MessageLetterAty.startMessageLetterAty(getActivity(), perInfo);
                    } else {
                        showToast(R.string._login_need_login);
                    }
                }
                break;

            case R.id.rl_live_info:// 直播信息
                if (liveBean == null) {
                    return;
                }
                VideoEngine.startPlayerAty(getActivity(), liveBean);
                break;

            default:
                break;
        }
    }

    /**
     * currentItem chooses the tab the fans page opens on. The counts passed are the ones held in
     * perInfo, which includes local follow changes.
     */
    private void toFan_and_idol(@PersonalEngine.FansIndex int currentItem) {
        if (perInfo == null) {
            return;
        }
        PersonalEngine.gotoFansPage(getActivity(), currentItem, userId, perInfo.nickname, perInfo.following_count, perInfo.follower_count);
    }

    /**
     * Public so that both the follow button and the login-result handler can call it. The request
     * is chosen from the current state: not followed sends follow-user, and followed sends
     * unfollow-user.
     */
    public void doFollow() {
        if (UserCenter.isLogin()) {
            if (perInfo == null) {
                return;
            }
            String url = "/user/follow-user";// 关注
            if (perInfo.is_followed) {// 取消关注
                url = "/user/unfollow-user";
            }
            // The params carry the logged-in user's ut token and user_id along with the target's
            // user_id.
            HttpManager.loadData("get", url, HttpManager.getFollowParams(UserCenter.user().ut, perInfo.user_id, UserCenter.user().user_id), new OnRequestListener() {

                @Override
                public void loadDataSuccess(Object t) {
                    BaseResponse response = (BaseResponse) t;
                    // Local state changes only on STATUS_SUCCESS. follower_count is kept at 0 or
                    // above, and the posted event lets other screens update the same author.
                    if (response.status == BaseResponse.STATUS_SUCCESS) {//成功
                        perInfo.is_followed = !perInfo.is_followed;
                        if (perInfo.is_followed) {
                            perInfo.follower_count++;
                        } else {
                            // For example, unfollowing with follower_count 0 would give −1, which
                            // the check below sets back to 0.
                            perInfo.follower_count--;
                            if (perInfo.follower_count < 0)
                                perInfo.follower_count = 0;
                        }
                        VideoAuthorInfoView.updateAttentionView(tv_attention_state, perInfo);
                        fansAndIdolNumSetText();
                        EventBus.getDefault().post(new DoAttentionEvent(perInfo.is_followed, perInfo.user_id));
                    } else {
                        // is_followed is unchanged on failure, so false means the follow attempt
                        // failed and true means the unfollow attempt failed.
                        if (!perInfo.is_followed) {
                            showToast(R.string._attention_failure);
                        } else {
                            showToast(R.string._cancel_attention_failure);
                        }
                    }
                }

                @Override
                public void loadDataError(Throwable t) {
                    // A network error picks the message by the same rule as a non-success status.
                    if (!perInfo.is_followed) {
                        showToast(R.string._attention_failure);
                    } else {
                        showToast(R.string._cancel_attention_failure);
                    }
                }
            }, BaseResponse.class);
        } else {
            toLogin(LoginResultEvent.PERSONALHOMEPAGEFRAGMENT_DOFOLLOW);
        }
    }

    /**
     * The request code goes to LoginAty and comes back in LoginResultEvent, where
     * onEventMainThread matches it.
     */
    private void toLogin(int requestCode) {
        LoginAty.start(getActivity(), requestCode);
    }

    @Override
    public void initView() {
        super.initView();

        // drag_layout and top_view are found before initPersionalHead runs, because it adds the
        // header to top_view.
        drag_layout = (DragTopLayout) mRootView.findViewById(R.id.drag_layout);
        top_view = (LinearLayout) mRootView.findViewById(R.id.top_view);
        // A clickable container takes the touches that land on it instead of letting them pass to
        // views below.
        top_view.setClickable(true);

        initPersionalHead();

        indicator = (PagerSlidingTabStrip) mRootView.findViewById(R.id.indicator);
        mPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
        drag_layout.setOverDrag(false);
    }

    @Override
    public void initData() {
        // Two tabs, forecast and videos, go into a pager adapter built on the child fragment
        // manager, so they are nested under this fragment.
        tabTitles = getResources().getStringArray(R.array._personal_tab);
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new UserSelfForecastFragment());
        fragments.add(new UserSelfVideosFragment());
        WXFragmentPagerAdapter<Fragment> adapter = new WXFragmentPagerAdapter<Fragment>(getChildFragmentManager(), fragments);
        adapter.setTitles(tabTitles);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(0);

        indicator.setViewPager(mPager);

        // A placeholder title, which refreshCountBar replaces with the user's nickname.
        setTitle(R.string._text_mine);

        userId = getActivity().getIntent().getStringExtra(PersonalInfoAty.UserIdFlag);
    }


    /**
     * Any Boolean posted on the default bus reaches this method on the posting thread and switches
     * the drag layout's touch mode.
     */
    @Subscribe
    public void onEvent(Boolean isOpen) {
        drag_layout.setTouchMode(isOpen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is fetched again on every resume, so counts and follow state refresh after
        // returning from other screens.
        fetchPerInfo();
    }

    /**
     * 获取个人信息
     */
    public void fetchPerInfo() {
        // A null token is sent when no user is logged in. For a userId of "42" the path is
        // "/users/42".
        HttpManager.loadData("get", "/users/" + userId, HttpManager.getEmptyParams(UserCenter.user() == null ? null : UserCenter.user().ut), perInfoCallBack, UserBeanResponse.class);
    }

    /**
     * One listener held in a field and reused by every fetchPerInfo call.
     */
    private OnRequestListener perInfoCallBack = new OnRequestListener() {

        @Override
        public void loadDataSuccess(Object t) {
            UserBeanResponse pir = (UserBeanResponse) t;
            // A null response or a non-success status is handled like a failure by calling
            // loadDataError(null).
            if (pir != null && pir.status == BaseResponse.STATUS_SUCCESS) {
                isLoadingFinish = true;
                refreshCountBar(pir.data);
            } else {
                loadDataError(null);
            }
        }

        @Override
        public void loadDataError(Throwable t) {
            // Only before the first success does a failure show a toast and finish the host
            // activity, if it is not already finishing.
            if (!isLoadingFinish) {
                showToast(R.string._network_err);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * 刷新顶部信息
     */
    private void refreshCountBar(UserBean data) {
        // The response can arrive after the activity is gone or finishing, and then nothing is
        // updated.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        perInfo = data;

        setTitle(perInfo.nickname);

        // The default logo drawable is shown while the photo loads or if it fails.
        ImageLoader.getInstance().displayImage(perInfo.photo, riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
        tv_level.setText(data.getLevel4Show());
        tv_nickname.setText(perInfo.nickname);// 昵称
        tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, data.getGenderIconResId(), 0);
        VideoAuthorInfoView.updateAttentionView(tv_attention_state, perInfo);
        // The live lookup starts again on each profile refresh, so every resume also checks the
        // live state again.
        getLiveEvent(userId);
        fansAndIdolNumSetText();
    }


    /**
     * Both counts are formatted through CreditEngine.getCredit4Show. The method is also called
     * after a follow toggle, so it reads perInfo's current values.
     */
    private void fansAndIdolNumSetText() {
        tv_attention.setText(CreditEngine.getCredit4Show(perInfo.following_count));// 关注
        tv_fans.setText(CreditEngine.getCredit4Show(perInfo.follower_count));// 粉丝
    }

    /**
     * 获取用户的直播信息, 失败时最多重试3次
     */
    private void getLiveEvent(final String userId) {
        VideoEngine.getUserLiveVideo(userId, new OnRequestListener<VideoBeanResponse>() {

            @Override
            public void loadDataSuccess(VideoBeanResponse r) {
                // The answer can arrive after the user has left the page; views are not touched
                // then.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A missing response or data schedules a retry but leaves the live block as it
                // was, unlike loadDataError, which also hides it.
                if (r == null || r.data == null) {
                    onGetErrorResponse();
                    return;
                }
                // An empty video_id or a finished live hides the block. Anything else shows it
                // through initLiveInfo.
                if (TextUtils.isEmpty(r.data.video_id) || r.data.isStateFinish()) {
                    if (rl_live_info != null)
                        rl_live_info.setVisibility(View.GONE);
                } else {
                    initLiveInfo(r.data);
                }
                // The reset gives later failures the full three retries again.
                liveErrorCount = 0;
            }

            private void onGetErrorResponse() {
                // The count goes up before the check: failures 1 to 3 each schedule a retry 2000
                // ms later, and the 4th stops, so at most four requests run in a row.
                liveErrorCount++;
                if (liveErrorCount <= 3) {
                    // Posting on headerView runs the retry on the main thread after the delay.
                    headerView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getLiveEvent(userId);
                        }
                    }, 2000);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                onGetErrorResponse();
                // The block is hidden after the retry is scheduled, and shown again only if a
                // later lookup finds a live video.
                if (rl_live_info != null)
                    rl_live_info.setVisibility(View.GONE);
            }
        });
    }
}
