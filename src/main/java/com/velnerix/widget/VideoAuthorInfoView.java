/*
 * Shows a video author's portrait, level, nickname with gender icon, a summary line and a
 * follow-state button, and lets the user follow or unfollow that author. updateView stores the
 * author and summary and fills the views. Clicks on the row or portrait open the author's profile,
 * while the follow button either sends a follow/unfollow request or starts login. While attached,
 * the view is registered with EventBus, so login results and follow events posted anywhere,
 * including by its own request, come back through the two subscriber methods to update the shared
 * author object and redraw.
 */
package com.velnerix.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.event.DoAttentionEvent;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoAuthorInfoView extends RelativeLayout {
    private RoundedImageView riv_portrait;

    private TextView tv_level;
    private TextView tv_author;
    private TextView tv_summary;
    private FrameLayout fl_attention;
    private TextView tv_attention;

    /**
     * Last author passed to updateView; follow results and DoAttentionEvent change this object in
     * place, so any other code holding the same reference sees the new counts and flags.
     */
    private UserBean author;
    /**
     * Caller-supplied text that, when non-empty, replaces the generated follower/following/video
     * counts line.
     */
    private String summary;
    /**
     * Set when login is started from the follow button, so the matching login result can resume
     * the follow; cleared by every login result carrying the follow callback code.
     */
    private boolean followAfterLogin;

    public VideoAuthorInfoView(Context context) {
        this(context, null);
    }

    public VideoAuthorInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoAuthorInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_video_author_info, this);
        setBackgroundResource(R.drawable.cell_bg_white_no_round_selector);
        riv_portrait = (RoundedImageView) findViewById(R.id.riv_portrait);
        tv_level = (TextView) findViewById(R.id.tv_level);
        tv_author = (TextView) findViewById(R.id.tv_author);
        tv_summary = (TextView) findViewById(R.id.tv_summary);
        fl_attention = (FrameLayout) findViewById(R.id.fl_attention);
        tv_attention = (TextView) findViewById(R.id.tv_attention);

        // Logged-in users act at once; others are sent to login, and the follow resumes when the
        // login result event arrives.
        fl_attention.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserCenter.isLogin()) {
                    doFollow();
                } else {
                    doLogin();
                }
            }
        });
        // One shared listener makes the whole row and the portrait open the same profile screen.
        OnClickListener listener = getDefaultListener();
        riv_portrait.setOnClickListener(listener);
        setOnClickListener(listener);
    }

    @NonNull
    private OnClickListener getDefaultListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until updateView has supplied an author, or when the hosting
                // context is not the plugin activity.
                if (VideoAuthorInfoView.this.author != null) {
                    BasePluginFragmentActivity activity = getBaseActivity();
                    if (activity != null) {
                        WXIntent intent = new WXIntent(getContext().getPackageName(), PersonalInfoAty.class);
                        intent.putExtra("UserId", VideoAuthorInfoView.this.author.user_id);
                        activity.startPluginActivity(intent);
                    }
                }
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginResultEvent event) {
        // VideoDetailsaty_DoFollow: login was started from the follow button
        if (event.login_result_callback == LoginResultEvent.VideoDetailsaty_DoFollow && followAfterLogin && UserCenter.isLogin()) {
            // Follows only when this view started the login, the event carries the follow callback
            // code and login actually succeeded; the flag is then cleared whatever the outcome, so
            // a later unrelated login cannot trigger a follow.
            doFollow();
        }
        if (event.login_result_callback == LoginResultEvent.VideoDetailsaty_DoFollow) {
            followAfterLogin = false;
        }
        // Redraws after any login event, because updateAttentionView checks the author against the
        // current user and may now hide or show the button.
        updateSummary(author, summary);
        updateAttentionView(author);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DoAttentionEvent event) {
        // Ignores events for other authors or with an empty id; the summary is redrawn too because
        // doFollow already changed follower_count on this same object.
        if (author != null && !TextUtils.isEmpty(event.authorId) && author.user_id.equals(event.authorId)) {
            author.is_followed = event.state;
            updateAttentionView(author);

            updateSummary(author, summary);
        }
    }

    private void doLogin() {
        BasePluginFragmentActivity activity = getBaseActivity();
        if (activity != null) {
            followAfterLogin = true;
            // The callback code tags this login so the LoginResultEvent subscriber can tell it
            // apart from logins started elsewhere.
            LoginAty.start(activity, LoginResultEvent.VideoDetailsaty_DoFollow);
        }
    }

    private BasePluginFragmentActivity getBaseActivity() {
        // Returns null for any other kind of context, which quietly turns off profile navigation
        // and login.
        return (getContext() instanceof BasePluginFragmentActivity) ? (BasePluginFragmentActivity) getContext() : null;
    }

    /**
     * 关注
     */
    private void doFollow() {
        // Requires an author and a visible follow button; otherwise the click has no effect.
        if (author != null && fl_attention != null && fl_attention.getVisibility() == VISIBLE) {
            if (UserCenter.isLogin()) {
                String url = "/user/follow-user";
                // The current is_followed picks the endpoint, so each successful request toggles
                // the state.
                if (author.is_followed) {
                    url = "/user/unfollow-user";
                }
                // Captures the author at request time so a later updateView with another author
                // does not change which object the response updates.
                final UserBean target = author;
                HttpManager.loadData("get", url, HttpManager.getFollowParams(UserCenter.user().ut, target.user_id, UserCenter.user().user_id), new OnRequestListener<EmptyResponse>() {
                    @Override
                    public void loadDataSuccess(EmptyResponse t) {
                        if (t.isSuccess()) {
                            // is_followed still holds the state from before the request:
                            // unfollowing with follower_count 10 gives 9, while count 0 stays
                            // clamped at 0 instead of -1; following with 10 gives 11.
                            if (target.is_followed) {
                                target.follower_count--;
                                if (target.follower_count < 0) {
                                    target.follower_count = 0;
                                }
                                CommonUnity.showToast(getContext(), R.string._cancel_attention);
                            } else {
                                target.follower_count++;
                                CommonUnity.showToast(getContext(), R.string._attention_success);
                            }
                            // The new state is not written here; it reaches author through this
                            // view's own DoAttentionEvent subscriber, which applies it only when
                            // the displayed author has the same user_id.
                            EventBus.getDefault().post(new DoAttentionEvent(!target.is_followed, target.user_id));
                        } else {
                            // Failure toast is chosen from the state before the request, matching
                            // the action that was attempted.
                            if (!target.is_followed) {
                                CommonUnity.showToast(getContext(), R.string._attention_failure);
                            } else {
                                CommonUnity.showToast(getContext(), R.string._cancel_attention_failure);
                            }
                        }
                    }

                    @Override
                    public void loadDataError(Throwable t) {
                        if (!target.is_followed) {
                            CommonUnity.showToast(getContext(), R.string._attention_failure);
                        } else {
                            CommonUnity.showToast(getContext(), R.string._cancel_attention_failure);
                        }
                    }
                }, EmptyResponse.class);
            } else {
                doLogin();
            }
        }
    }

    /**
     * A null author is ignored and leaves the previous content and stored summary in place.
     */
    public void updateView(UserBean author, String summary) {
        if (author != null) {
            this.author = author;
            this.summary = summary;

            // Portrait falls back to the default logo drawable from the base module while loading
            // or when no photo loads.
            ImageLoader.getInstance().displayImage(author.photo, riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
            tv_level.setText(author.getLevel4Show());
            tv_author.setText(author.nickname);
            tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0, author.getGenderIconResId(), 0);

            updateSummary(author, summary);
            updateAttentionView(author);
        }
    }

    /**
     * A non-empty summary wins; otherwise the counts line is built from follower, following and
     * video counts; with both null the text is left unchanged.
     */
    private void updateSummary(UserBean author, String summary) {
        if (!StringUtils.isEmpty(summary)) {
            tv_summary.setText(summary);
        } else if (author != null) {
            tv_summary.setText(getContext().getString(R.string.txt_fanandcreateion_num, CreditEngine.getCredit4Show(author.follower_count), CreditEngine.getCredit4Show(author.following_count), CreditEngine.getCredit4Show(author.video_count)));
        }
    }

    private void updateAttentionView(UserBean author) {
        updateAttentionView(tv_attention, author);
    }

    public void updateView(UserBean author) {
        updateView(author, null);
    }

    /**
     * Static so other views can render the same follow state on their own TextView; a null
     * argument makes it a no-op.
     */
    public static void updateAttentionView(TextView tv_attention, UserBean author) {
        if (author == null || tv_attention == null) {
            return;
        }
        // Hidden when the author is the logged-in user.
        if (Utility.isSelf(author.user_id)) {
            tv_attention.setVisibility(GONE);
        } else {
            tv_attention.setVisibility(VISIBLE);

            // Maps the pair (is_followed, is_following) to four icon/text pairs: (true, true)
            // gives all, (true, false) followed_it, (false, true) followed_me, and (false, false)
            // keeps these none defaults.
            int res = R.drawable.ic_attention_none;
            int str = R.string._text_attention_none;
            if (author.is_followed) {
                if (author.is_following) {
                    res = R.drawable.ic_attention_all;
                    str = R.string._text_attention_all;
                } else {
                    res = R.drawable.ic_attention_followed_it;
                    str = R.string._text_attention_followed_it;
                }
            } else {
                if (author.is_following) {
                    res = R.drawable.ic_attention_followed_me;
                    str = R.string._text_attention_followed_me;
                }
            }
            // The icon goes in the top slot, above the text.
            tv_attention.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
            tv_attention.setText(str);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Registration errors, such as EventBus rejecting a subscriber that is already
            // registered, are swallowed so attaching never fails.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {}
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Unregistering on detach stops a removed view from receiving events; errors are
            // swallowed as on attach.
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {}
    }
}
