/*
 * Shows the signed-in user's own profile page. A draggable header holds the portrait, level,
 * credit, nickname with a phone suffix, gender, follow counts and a gift panel, above a pager of
 * four child list fragments. onResume and login events fetch user data; it comes back through
 * perInfoCallBack to refreshCountBar, which fills the header and then calls updateByLoginState to
 * switch between the normal page and a lazily inflated login prompt. The edit icon opens an inline
 * editor for nickname and gender, which editInfo posts to the server. Many layout changes raise
 * drag_layout's grigger flag and clear it after 100 ms.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.CreditUserResponse;
import com.velnerix.bean.GiftsListResponse;
import com.velnerix.bean.MessageBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.UserBeanResponse;
import com.velnerix.bean.UserInfoResponse;
import com.velnerix.bean.event.DeleteRecentVideoResultEvent;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.bean.event.MessageFollowEvent;
import com.velnerix.bean.event.MessageHomeEvent;
import com.velnerix.bean.event.MessageTaskEvent;
import com.velnerix.bean.event.PortraitUpdateEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.engine.FollowEngine;
import com.velnerix.engine.GiftEngine;
import com.velnerix.engine.PersonalEngine;
import com.velnerix.engine.TaskEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.MessageCenterAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.PortraitEditAty;
import com.velnerix.ui.SettingAty;
import com.velnerix.ui.TaskAndLevelAty;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.ui.base.BaseTitleFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.DragTopLayout;
import com.velnerix.widget.GiftPageView;
import com.velnerix.widget.PagerSlidingTabStrip;
import com.velnerix.widget.WXEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonalSelfInfoFragment extends BaseTitleFragment {

  /**
   * Upper bound on the nickname length. It is both the editor limit in edit mode and the top of
   * the range editInfo checks; outside edit mode the limit is widened by the phone suffix length.
   */
  private static final int NICKNAME_MAX_LENGTH = 14;
  private ViewPager mPager;
  private RoundedImageView riv_portrait;
  private ImageView iv_edit;
  private LinearLayout top_view;
  private View ll_gender;
  private ImageView iv_gender_boy, iv_gender_girl;
  private TextView tv_credit, tv_level, tv_attention, tv_fans;
  private WXEditText et_nickname;
  private RelativeLayout rl_nickname, rl_credit, rl_attention, rl_fans;
  private PagerSlidingTabStrip indicator;
  private String[] tabTitles;
  private View mRootView;
  private ArrayList<Fragment> fragmentsList;
  private DragTopLayout drag_layout;
  private View ll_logout;
  /**
   * True while the header editor is open. switchEditMode flips it as its last step, and skips the
   * flip when editInfo rejects the input.
   */
  private boolean isEditMode = false;
  private TextView tv_unread_count;
  private View v_new_fans;
  private View v_new_task;
  /**
   * Gender chosen in the editor. The value 2 selects the girl icon and any other value selects the
   * boy icon. refreshCountBar reloads it from the user bean whenever the editor is closed.
   */
  private int gender;
  /**
   * Suffix from PersonalEngine.getPhone4Show. It is appended to the nickname outside edit mode and
   * stripped off inside it. Only refreshCountBar sets it, so switchEditMode depends on a refresh
   * having run first.
   */
  private String phone4Show;
  /**
   * Portrait URL last handed to the image loader, used by setPortrait to avoid reloading the same
   * image.
   */
  private String strHeadUrl;
  private GiftPageView gpv;

  /**
   * Follow counts from the latest user refresh, passed on to the fans page. mFansCount is also
   * incremented locally when a new follow event arrives.
   */
  private int mAttentionsCount;
  private int mFansCount;

  /**
   * Login state last applied to the layout. updateByLoginState compares it with UserCenter and
   * only rebuilds the layout when the two differ.
   */
  private boolean isLogin = false;
  /**
   * Shared callback for UserCenter.updateUserInfo. A successful response refreshes the header from
   * t.data. Any other response goes to the empty error handler, so the header keeps its previous
   * values.
   */
  private OnRequestListener<UserBeanResponse> perInfoCallBack =
      new OnRequestListener<UserBeanResponse>() {

        @Override
        public void loadDataSuccess(UserBeanResponse t) {
          if (t != null && t.isSuccess()) {
            refreshCountBar(t.data);
          } else {
            loadDataError(null);
          }
        }

        @Override
        public void loadDataError(Throwable throwable) {

        }
      };

  /**
   * 将inflate放在该方法中，使得每次进入该fragment都会重新inflate。
   */
  @Override
  protected View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mRootView is kept so that initView and updateByLoginState can find views in this inflated
    // tree.
    mRootView = inflater.inflate(R.layout.fragment_personal_homepage, null);
    // Cleared so that setPortrait loads the image again into the newly inflated portrait view.
    strHeadUrl = null;
    return mRootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration spans onCreate to onDestroy, so events keep arriving while the view is
    // destroyed and recreated.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * 登录成功则需要更新个人信息 否则需要退出编辑模式
   *
   * @param event
   */
  @Subscribe(priority = 0)
  public void onEventLogin(final LoginStateEvent event) {
    // The subscriber has no MAIN thread mode, so the UI work is posted to the activity's UI
    // thread; if the fragment is detached, nothing is done. On a failed login, an open editor is
    // cancelled rather than saved and the tab strip is redrawn. Both branches end in
    // updateByLoginState, which acts only if the state really changed.
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (event.isSuccess) {
            fetchPerInfo();
            updateTip();
          } else {
            if (isEditMode) {
              switchEditMode(true);
            }
            indicator.notifyDataSetChanged();
          }
          updateByLoginState();
        }
      });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(Event event) {
    // Dispatches on the concrete event type; event types not listed here are ignored.
    if (event != null) {
      if (event instanceof DeleteRecentVideoResultEvent) {
        indicator.notifyDataSetChanged();
      } else if (event instanceof MessageFollowEvent) {
        // 收到关注事件时，需要注意是否有新的关注事件
        if (((MessageFollowEvent) event).newFollow) {
          // Bumps the shown fan count at once without a refetch. The next refreshCountBar replaces
          // it with the server's follower_count.
          ++mFansCount;
          tv_fans.setText(CreditEngine.getCredit4Show(mFansCount));
        }
        updateFansTip();
      } else if (event instanceof MessageTaskEvent) {
        updateTaskTip();
      } else if (event instanceof MessageHomeEvent) {
        updateMessageTip();
      } else if (event instanceof PortraitUpdateEvent) {
        setPortrait(UserCenter.user().photo);
      }
    }
  }

  @Subscribe
  public void onEvent(Boolean isTouch) {
    // Any Boolean posted on the default bus toggles the drag layout's touch mode.
    drag_layout.setTouchMode(isTouch);
  }

  private void initMineHead() {

    // Builds the header from its own layout and adds it into top_view, so initView must assign
    // top_view before calling this. All header taps are routed to this fragment's onClick.
    View head_self_info = View.inflate(getActivity(), R.layout.item_mine_info_header, null);
    riv_portrait = (RoundedImageView) head_self_info.findViewById(R.id.riv_portrait);
    tv_level = (TextView) head_self_info.findViewById(R.id.tv_level);
    rl_credit = (RelativeLayout) head_self_info.findViewById(R.id.rl_credit);
    tv_credit = (TextView) head_self_info.findViewById(R.id.tv_credit);
    v_new_task = head_self_info.findViewById(R.id.v_new_task);
    rl_nickname = (RelativeLayout) head_self_info.findViewById(R.id.rl_nickname);
    et_nickname = (WXEditText) head_self_info.findViewById(R.id.et_nickname);
    iv_edit = (ImageView) head_self_info.findViewById(R.id.iv_edit);
    ll_gender = head_self_info.findViewById(R.id.ll_gender);
    iv_gender_boy = (ImageView) head_self_info.findViewById(R.id.iv_gender_boy);
    iv_gender_girl = (ImageView) head_self_info.findViewById(R.id.iv_gender_girl);
    rl_attention = (RelativeLayout) head_self_info.findViewById(R.id.rl_attention);
    tv_attention = (TextView) head_self_info.findViewById(R.id.tv_attention);
    rl_fans = (RelativeLayout) head_self_info.findViewById(R.id.rl_fans);
    tv_fans = (TextView) head_self_info.findViewById(R.id.tv_fans);
    v_new_fans = findViewById(R.id.v_new_fans);
    gpv = (GiftPageView) head_self_info.findViewById(R.id.gpv);

    top_view.addView(head_self_info, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    riv_portrait.setOnClickListener(this);
    rl_credit.setOnClickListener(this);
    iv_edit.setOnClickListener(this);
    rl_attention.setOnClickListener(this);
    rl_fans.setOnClickListener(this);
    tv_level.setOnClickListener(this);
    iv_gender_boy.setOnClickListener(this);
    iv_gender_girl.setOnClickListener(this);
    et_nickname.setOnClickListener(this);

    gpv.setExpandListener(new GiftPageView.OnExpandListener() {
      @Override
      public void onExpand(boolean isChecked) {
        // Expanding or collapsing the gift panel raises the grigger flag and clears it 100 ms
        // later, the same pattern used around the other header layout changes.
        drag_layout.setExpandableTextViewGrigger(true);
        final int DELAY = 100;// 稍后执行，防止影响动画
        drag_layout.postDelayed(new Runnable() {
          @Override
          public void run() {
            drag_layout.setExpandableTextViewGrigger(false);
          }
        }, DELAY);
      }
    });

    // setTextIsSelectable is only called above API level 11, as at the other two call sites in
    // this file.
    if (android.os.Build.VERSION.SDK_INT > 11) {
      et_nickname.setTextIsSelectable(false);
    }
  }

  /**
   * 更新提示
   */
  private void updateTip() {
    // Refreshes all three badges. It runs on resume and after a successful login.
    updateMessageTip();
    updateTaskTip();
    updateFansTip();
  }

  private void updateFansTip() {
    if (v_new_fans != null) {
      // INVISIBLE rather than GONE keeps the badge's space in the layout, so the header does not
      // shift.
      v_new_fans.setVisibility(FollowEngine.hasFansNewTip(getActivity()) ? View.VISIBLE
          : View.INVISIBLE);
    }
  }

  private void updateTaskTip() {
    if (v_new_task != null) {
      v_new_task.setVisibility(TaskEngine.hasTaskNewTip(getActivity()) ? View.VISIBLE
              : View.INVISIBLE);
    }
  }

  private void updateMessageTip() {
    if (tv_unread_count != null) {
      int unreadCount = MessageBean.getUnreadCountOfAll();

      if (unreadCount > 0) {
        tv_unread_count.setVisibility(View.VISIBLE);
        // A count of 150 shows "99+" and 7 shows "7"; a count of zero or less hides the badge.
        tv_unread_count.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
      } else {
        tv_unread_count.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // The header shortcuts (portrait, level, credit, attention, fans) first cancel an open editor,
    // dropping unsaved edits, before navigating. When logged out they show a toast instead. The
    // edit icon instead opens the login screen when logged out.
    switch (v.getId()) {
      case R.id.iv_gender_girl:
        // The gender icons only change the local selection; the server sees it only after the
        // editor is saved through iv_edit.
        updateEditGender(2);
        break;
      case R.id.iv_gender_boy:
        updateEditGender(1);
        break;
      case R.id.riv_portrait:
        if (UserCenter.isLogin()) {
          if (isEditMode) {
            switchEditMode(true);
          }
          WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), PortraitEditAty.class);
          ((BaseAty) getActivity()).startPluginActivity(intent);
        } else {
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string._login_need_login),
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.iv_edit:
        if (!UserCenter.isLogin()) {
          toLogin();
        } else {
          // With false, this saves the open editor, or opens it if it is closed.
          switchEditMode(false);
        }
        break;
      case R.id.tv_level:
        if (UserCenter.isLogin()) {
          if (isEditMode) {
            switchEditMode(true);
          }
          TaskAndLevelAty.start(getActivity(), TaskAndLevelAty.INDEX_LEVEL);
        } else {
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string._login_need_login),
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.rl_credit:
        if (UserCenter.isLogin()) {
          if (isEditMode) {
            switchEditMode(true);
          }
          TaskAndLevelAty.start(getActivity(), TaskAndLevelAty.INDEX_TASK);
        } else {
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string._login_need_login),
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.et_nickname:
        // The nickname field only reacts in edit mode. It reopens the keyboard while the drag flag
        // is briefly raised.
        if (isEditMode) {
          drag_layout.setExpandableTextViewGrigger(true);
          AndroidUtils.showInputMethod(getActivity(), et_nickname);
          final int DELAY = 100;// 稍后执行，防止影响动画
          drag_layout.postDelayed(new Runnable() {
            @Override
            public void run() {
              drag_layout.setExpandableTextViewGrigger(false);
            }
          }, DELAY);
        }
        break;
      case R.id.rl_attention:
        if (UserCenter.isLogin()) {
          if (isEditMode) {
            switchEditMode(true);
          }
          toFan_and_idol(PersonalEngine.INDEX_ATTENTION);
        } else {
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string._login_need_login),
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.rl_fans:
        if (UserCenter.isLogin()) {
          if (isEditMode) {
            switchEditMode(true);
          }
          toFan_and_idol(PersonalEngine.INDEX_FANS);
        } else {
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string._login_need_login),
              Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        break;
    }
  }


  private void updateEditGender(int gender) {
    this.gender = gender;
    // Exactly one of the two icons is selected at any time.
    iv_gender_girl.setSelected(gender == 2);
    iv_gender_boy.setSelected(gender != 2);
  }

  /**
   * 切换编辑模式
   *
   * @param isCancel 是否为取消，这个很重要
   */
  private void switchEditMode(boolean isCancel) {
    // Read before any change to the field. When saving, it is the edited nickname; when opening,
    // it is the nickname with the phone suffix shown outside edit mode.
    String newNickname = et_nickname.getText().toString();

    // 在收起键盘过程中，停止拖动
    drag_layout.setExpandableTextViewGrigger(true);

    if (isEditMode) {// 是编辑模式
      // 编辑上传信息
      if (!isCancel) {
        // 有时候编辑上传信息并不成功，则直接就返回，需要保持编辑模式
        if (!editInfo(newNickname)) {
          // Returning here leaves isEditMode true, so the user stays in the editor to correct the
          // input.
          return;
        }
      }
      rl_nickname.setBackgroundResource(R.drawable.tran);
      iv_edit.setImageResource(R.drawable.ic_edit);
      ll_gender.setVisibility(View.GONE);
      // Cancel reverts to the saved gender. Save keeps the chosen gender, so the icon shows it
      // before the server answers.
      gender = isCancel ? UserCenter.user().gender : gender;
      et_nickname.setCompoundDrawablesWithIntrinsicBounds(
              UserCenter.user().getGenderIconResId(gender), 0, 0, 0);
      // Outside edit mode the field holds the nickname plus the phone suffix, so the limit is the
      // suffix length plus NICKNAME_MAX_LENGTH.
      et_nickname.setMaxLength(phone4Show.length() + NICKNAME_MAX_LENGTH);
      // An empty field or a cancel puts the stored nickname back. For example, cancelling after
      // typing a new name shows the saved name again.
      if (StringUtils.isEmpty(newNickname) || isCancel) {
        newNickname = UserCenter.user().nickname;
        et_nickname.setText(newNickname);
      }
      // 没有手机号码需要添加上
      if (!newNickname.endsWith(phone4Show)) {
        et_nickname.append(phone4Show);
      }
      et_nickname.setFocusableInTouchMode(false);
      et_nickname.setFocusable(false);
      if (android.os.Build.VERSION.SDK_INT > 11) {
        et_nickname.setTextIsSelectable(false);
      }
      // 避免同时输入法和焦点不一致的状况
      AndroidUtils.hideInputMethod(getActivity());
      et_nickname.clearFocus();
    } else {// 非编辑模式
      et_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      rl_nickname.setBackgroundResource(R.drawable.bg_gray_frame_sharp);
      iv_edit.setImageResource(R.drawable.ic_edit_finish);
      ll_gender.setVisibility(View.VISIBLE);
      updateEditGender(gender);
      // 用于控制用户编辑的长度，屏蔽手机号码
      et_nickname.setMaxLength(NICKNAME_MAX_LENGTH);
      // Example: with a 9-character field and a 4-character suffix, endIndex is 5 and the first 5
      // characters are kept. If the field is only the suffix, endIndex is 0 and nothing is
      // stripped.
      int endIndex = newNickname.length() - phone4Show.length();
      if (newNickname.endsWith(phone4Show) && endIndex > 0) {
        newNickname = newNickname.substring(0, endIndex);
      }
      et_nickname.setText(newNickname);
      et_nickname.setFocusableInTouchMode(true);
      et_nickname.setFocusable(true);
      if (android.os.Build.VERSION.SDK_INT > 11) {
        et_nickname.setTextIsSelectable(true);
      }
      // 没有置底的话，输入法下的最后一个字会被隐藏
      et_nickname.setSelection(newNickname.length());
      // Focus and the keyboard are given only after the field is made focusable again in the lines
      // above.
      et_nickname.requestFocus();
      AndroidUtils.showInputMethod(getActivity(), et_nickname);
    }

    // 在收起键盘过程中，停止拖动
    final int DELAY = 100;// 稍后执行，防止影响动画
    drag_layout.postDelayed(new Runnable() {
        @Override
        public void run() {
          drag_layout.setExpandableTextViewGrigger(false);
        }
    }, DELAY);
    // Flipped last, so both branches above saw the old mode.
    isEditMode = !isEditMode;
  }

  /**
   * 是否可编辑信息
   *
   * @return true 正常编辑信息 false 提示错误，需要保持编辑模式
   */
  private boolean editInfo(final String nickname) {

    // Checks the input locally and sends only the fields that changed. Returning true means the
    // input passed the local checks, not that the server accepted it. The result comes later
    // through the callback. It also returns true when logged out or when nothing changed.
    if (UserCenter.isLogin()) {
      final OkParams params = new OkParams();

      if (!StringUtils.isEmpty(nickname) && !nickname.equals(UserCenter.user().nickname)) {
        // The allowed nickname length is 4 to NICKNAME_MAX_LENGTH as measured by
        // WXEditText.length.
        if (WXEditText.length(nickname) < 4 || WXEditText.length(nickname) > NICKNAME_MAX_LENGTH) {
          // A length outside the 4 to NICKNAME_MAX_LENGTH range shows the hint and returns false,
          // which keeps the editor open.
          showToast(R.string._change_nickname_hint);
          return false;
        }

        params.put("nickname", nickname);
      }

      if (gender != UserCenter.user().gender) {
        // Gender is sent as its numeric string only when it differs from the saved value.
        params.put("gender", String.valueOf(gender));
      }

      if (!params.isEmpty()) {
        // No request is sent when neither field changed. The path embeds the current user_id.
        final String url = String.format("/users/%s/modify-info", UserCenter.user().user_id);
        setLoadingView();
        HttpManager.loadData("post", url, params, new OnRequestListener<UserInfoResponse>() {

          @Override
          public void loadDataSuccess(UserInfoResponse t) {
            hideLoadingView();
            if (t != null) {
              if (t.isSuccess()) {
                // The local user changes only on server success and is then persisted. The field
                // already shows the new values, so nothing is redrawn here.
                UserCenter.user().nickname = nickname;
                UserCenter.user().gender = gender;
                UserCenter.saveUserInfoToSD(UserCenter.user());
                showToast(R.string._change_success);
              } else {
                notifyFail(t.errmsg);
              }
            } else {
              loadDataError(null);
            }
          }

          @Override
          public void loadDataError(Throwable throwable) {
            // Shows the generic failure toast, then calls notifyFail with null so no second
            // message appears before the field is restored.
            hideLoadingView();
            showToast(R.string._change_change_nickname_failure);
            notifyFail(null);
          }

          private void notifyFail(String err) {
            if (!StringUtils.isEmpty(err)) {
              showToast(err);
            }
            // 因为失败了需要手动恢复为之前的用户昵称或者性别
            if (!nickname.equals(UserCenter.user().nickname)) {
              et_nickname.setText(UserCenter.user().nickname);
              et_nickname.append(phone4Show);
            }

            // 恢复用户性别图标
            if (gender != UserCenter.user().gender) {
              et_nickname.setCompoundDrawablesWithIntrinsicBounds(
                      UserCenter.user().getGenderIconResId(), 0, 0, 0);
            }
          }
        }, UserInfoResponse.class);

      }
    }
    return true;
  }


  /**
   * 去到粉丝和偶像的界面
   *
   * @param type
   */
  private void toFan_and_idol(@PersonalEngine.FansIndex int type) {
    // Passes the counts from the latest refresh so the fans page can show them.
    PersonalEngine.gotoFansPage(getActivity(), type, UserCenter.user().user_id,
        UserCenter.user().nickname, mAttentionsCount, mFansCount);
  }

  private void onLeftClick() {
    // Opens the message center as a plugin activity; the host activity must be a plugin fragment
    // activity for this cast to hold.
    WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), MessageCenterAty.class);
    ((BasePluginFragmentActivity) getActivity()).startPluginActivity(intent);
  }

  private void onRightClick() {
    // Opens settings as a plugin activity under the home package name.
    WXIntent wxIntent = new WXIntent(HomeAty.PACKAGE_NAME, SettingAty.class);
    ((BasePluginFragmentActivity) getActivity()).startPluginActivity(wxIntent);
  }

  private void toLogin() {
    LoginAty.start(getActivity());
  }

  @Override
  public void initView() {
    // The order matters: drag_layout and top_view must be found before initMineHead uses them.
    super.initView();
    drag_layout = (DragTopLayout) mRootView.findViewById(R.id.drag_layout);
    top_view = (LinearLayout) mRootView.findViewById(R.id.top_view);
    top_view.setClickable(true);
    initMineHead();
    indicator = (PagerSlidingTabStrip) mRootView.findViewById(R.id.indicator);
    mPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
    drag_layout.setOverDrag(false);
    // 外链进入不用左侧消息
    setTitle(R.string._text_mine);
    // When the page is opened from outside, no message badge is added, so tv_unread_count stays
    // null and updateMessageTip and hideLeftView are skipped.
    boolean isOpenFromOut = getActivity().getIntent().getBooleanExtra(PersonalInfoAty.EXTRA_OUT, false);
    if (!isOpenFromOut) {
      View navigationBarMessageTipView =
          View.inflate(getActivity(), R.layout.navigation_bar_message_tip, null);
      tv_unread_count = (TextView) navigationBarMessageTipView.findViewById(R.id.tv_unread_count);
      ViewGroup.LayoutParams lP =
          new LinearLayout.LayoutParams(
              getResources().getDimensionPixelOffset(R.dimen.title_height),
              ViewGroup.LayoutParams.MATCH_PARENT);
      getNavigationBar().setLeftView(navigationBarMessageTipView, lP);
      navigationBarMessageTipView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onLeftClick();
        }
      });
    }
    setRightDrawable(R.drawable.ic_title_setting, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onRightClick();
      }
    });
  }

  @Override
  public void initData() {
    // The order of the tab titles is expected to match the four fragments added below.
    tabTitles = getResources().getStringArray(R.array._personal_tab_self);

    // init fragments
    fragmentsList = new ArrayList<Fragment>();
    fragmentsList.add(new UserSelfForecastFragment());
    fragmentsList.add(new UserSelfVideosFragment());
    fragmentsList.add(new UserCollectVideosFragment());
    fragmentsList.add(new UserRecentVideosFragment());
    WXFragmentPagerAdapter<Fragment> adapter = new WXFragmentPagerAdapter<Fragment>(
        getChildFragmentManager(), fragmentsList);
    adapter.setTitles(tabTitles);
    mPager.setAdapter(adapter);
    mPager.setCurrentItem(0);
    indicator.setViewPager(mPager);

    // 初始化布局加载
    isLogin = !UserCenter.isLogin();
    updateByLoginState();
  }

  private void getCredit() {
    CreditEngine.getUserCredit(new OnRequestListener<CreditUserResponse>() {
      @Override
      public void loadDataSuccess(CreditUserResponse t) {
        if (t != null && t.isSuccess() && t.data != null) {
          // Displays the user's gold as the credit, formatted by getCredit4Show.
          tv_credit.setText(CreditEngine.getCredit4Show(t.data.gold));
        }
      }

      @Override
      public void loadDataError(Throwable throwable) {

      }
    });
  }

  private void getGiftPackage() {
    // Loads the gifts the user owns into the header's gift panel, raising the drag flag during the
    // update.
    GiftEngine.getOwn(new OnRequestListener<GiftsListResponse>() {
      @Override
      public void loadDataSuccess(GiftsListResponse t) {
        if (t != null && t.isSuccess() && t.data != null) {
          // 在更新数据过程中，停止拖动
          drag_layout.setExpandableTextViewGrigger(true);
          gpv.update(t.data.gifts);
          final int DELAY = 100;// 稍后执行，防止影响动画
          drag_layout.postDelayed(new Runnable() {
            @Override
            public void run() {
              drag_layout.setExpandableTextViewGrigger(false);
            }
          }, DELAY);
        }
      }

      @Override
      public void loadDataError(Throwable throwable) {

      }
    });
  }

  private void updateByLoginState() {
    // Nothing happens when the state is unchanged. Logged in shows the normal page; logged out
    // shows the login prompt.
    if (isLogin != UserCenter.isLogin()) {
      isLogin = UserCenter.isLogin();
      if (tv_unread_count != null) {
        // Hides the message badge on the left of the title when logged out.
        hideLeftView(!isLogin);
      }
      if (isLogin) {
        if (ll_logout != null) {
          ll_logout.setVisibility(View.GONE);
        }
        setTitle(R.string._text_mine);
        // Keeps all tabs alive, four here. tabTitles must already be set by initData.
        mPager.setOffscreenPageLimit(tabTitles.length);
        // 恢复正常界面
        drag_layout.openTopView(false);
      } else {
        // 初始化未登录界面
        if (ll_logout == null) {
          // The stub is inflated once; later logouts only make the existing view visible again.
          ViewStub logoutStub = (ViewStub) mRootView.findViewById(R.id.ll_logout);
          ll_logout = logoutStub.inflate();
          TextView tv_err = (TextView) ll_logout.findViewById(R.id.tv_err);
          TextView btn_err = (Button) ll_logout.findViewById(R.id.btn_err);
          tv_err.setText(R.string._login_to_login);
          btn_err.setText(R.string._login_to_login_short);
          btn_err.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toLogin();
            }
          });
        }
        ll_logout.setVisibility(View.VISIBLE);

        setTitle(R.string._login_please_login);
        // Keeps just one neighboring page alive while logged out.
        mPager.setOffscreenPageLimit(1);
      }
    }
  }

  /**
   * 只有登录了才能刷新
   */
  public void onRefreshList() {
    // Casts the current child to BaseListFragment. Any exception, such as a child of another type,
    // is caught and printed.
    if (UserCenter.isLogin()) {
      try {
        BaseListFragment listFragment =
            (BaseListFragment) fragmentsList.get(mPager.getCurrentItem());
        if (listFragment != null && listFragment.getListView() != null) {
          listFragment.getListView().toRefreshing();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads user info and gifts on each resume when logged in. The badges are updated either
    // way.
    if (UserCenter.isLogin()) {
      fetchPerInfo();
      getGiftPackage();
    }
    // resume需要更新布局
    updateTip();
  }

  /**
   * 取新的用户基本信息
   */
  public void fetchPerInfo() {
    // Online, the refresh arrives later through perInfoCallBack. Offline, the header is filled
    // right away from the cached user. It also makes the current tab refresh, without the
    // try/catch used in onRefreshList.
    if (UserCenter.isLogin()) {
      if (AndroidUtils.isNetworkAvailable(getActivity())) {
        UserCenter.updateUserInfo(UserCenter.isLogin() ? UserCenter.user().user_id : "",
            perInfoCallBack);
      } else {
        refreshCountBar(UserCenter.user());
      }
      if (fragmentsList != null && mPager != null) {
        BaseListFragment listFragment =
            (BaseListFragment) fragmentsList.get(mPager.getCurrentItem());
        if (listFragment.getListView() != null) {
          listFragment.getListView().toRefreshing();
        }
      }
    }
  }

  public void switchTab(int index) {
    mPager.setCurrentItem(index);
  }

  private void refreshCountBar(UserBean userBean) {
    // Callbacks can arrive after the fragment has left its activity, so a missing or finishing
    // activity skips the update.
    if (getActivity() != null && !getActivity().isFinishing()) {
      if (UserCenter.isLogin()) {
        tv_level.setText(userBean.getLevel4Show());
        getCredit();

        setPortrait(userBean.photo);

        // While editing, the nickname, suffix and gender are left alone so a refresh cannot
        // overwrite an edit in progress; the counts below still update.
        if (!isEditMode) {
          String nicknameWithPhone = "";
          if (!TextUtils.isEmpty(userBean.nickname)) {
            nicknameWithPhone = userBean.nickname;
          }
          phone4Show = PersonalEngine.getPhone4Show(userBean.phone);
          nicknameWithPhone = nicknameWithPhone + phone4Show;

          // An empty nickname leaves just the phone suffix. If both are empty, the field is left
          // unchanged.
          if (!TextUtils.isEmpty(nicknameWithPhone)) {
            et_nickname.setText(nicknameWithPhone);
            et_nickname.setCompoundDrawablesWithIntrinsicBounds(userBean.getGenderIconResId(), 0, 0,
                0);
          }
          gender = userBean.gender;
        }
        mAttentionsCount = userBean.following_count;
        mFansCount = userBean.follower_count;
        tv_attention.setText(CreditEngine.getCredit4Show(mAttentionsCount));
        tv_fans.setText(CreditEngine.getCredit4Show(mFansCount));
      }
      // Re-checks the login layout whether or not the user is logged in.
      updateByLoginState();
    }
  }

  private void setPortrait(String url) {

    // Loads the image when either URL is empty, when they differ, or when the view has no
    // drawable. The same non-empty URL with an image already shown is skipped. The base module's
    // default logo is the placeholder.
    if (TextUtils.isEmpty(strHeadUrl) || TextUtils.isEmpty(url) || !strHeadUrl.equals(url) ||
        riv_portrait.getDrawable() == null) {
      strHeadUrl = url;
      ImageLoader.getInstance().displayImage(url, riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // In edit mode, Back cancels the editor and consumes the key; any other key goes to the
    // superclass.
    boolean isHandle = true;
    if (isEditMode && keyCode == KeyEvent.KEYCODE_BACK) {
      // 返回键退出编辑模式
      switchEditMode(true);
    } else {
      isHandle = super.onKeyDown(keyCode, event);
    }
    return isHandle;
  }
}
