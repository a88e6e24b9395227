/*
 * Shows the private letter conversation with one user, passed in as a serialized extra, and closes
 * at once if that user is missing or nobody is logged in. Stored letters are read from local
 * tables a page at a time on a new thread and handed over on the main thread, with each older page
 * placed above the rows already shown. A bound MessageService fetches letters from the server, and
 * the EventBus events it posts trigger local reloads or list refreshes. Sending saves each letter
 * locally with a send state, hands it to the service when it is bound and the network is up, and
 * moves it to the bottom of the list.
 */
package com.velnerix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.velnerix.adapter.MessageLetterAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageBean;
import com.velnerix.bean.MessageLetterBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.event.MessageHomeEvent;
import com.velnerix.bean.event.MessageLetterListEvent;
import com.velnerix.bean.event.MessageLetterSendEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.service.IMessageController;
import com.velnerix.service.MessageService;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.MD5Util;
import com.velnerix.util.Utility;
import com.velnerix.widget.WXEditText;
import com.velnerix.widget.XListView;
import com.velnerix.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 一一对应的私信
 */
public class MessageLetterAty extends BaseLoadingAty {

    public static final String EXTRA_TARGET = "target";

    /**
     * The context must be a BasePluginFragmentActivity, because the start goes through its plugin
     * launcher; the target user travels as the extra that initView reads back.
     */
    public static void startMessageLetterAty(Context ctx, UserBean target) {
        WXIntent wxIntent = new WXIntent(VelnerixApp.getLocaPackageName(), MessageLetterAty.class);
        wxIntent.putExtra(EXTRA_TARGET, target);
        ((BasePluginFragmentActivity) ctx).startPluginActivity(wxIntent);
    }

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return View.inflate(that, R.layout.activity_letter, null);
    }

    /**
     * Kept so onDestroy can unbind; it stays null until initData binds.
     */
    private ServiceConnection mConnection;

    private Button mSubmitButton;
    private WXEditText mInputView;
    private XListView mListView;
    private MessageLetterAdapter mAdapter;
    /**
     * Overlay over the list that is shown while the keyboard is up; touching it dismisses the
     * keyboard.
     */
    private View v_layer_4_send;

    private UserBean mTarget;

    /**
     * The same list instance the adapter shows, so a change here only needs notifyDataSetChanged
     * through updateUI.
     */
    private List<MessageLetterBean> mLetters;

    private IMessageController mMessageController;
    /**
     * Number of the last page requested from the local store; it is 0 before the first load, and
     * updateMessage resets it to 0.
     */
    private int mPageIndex = 0;

    /**
     * Last seen list height in pixels; it stays 0 until the first layout with a positive height.
     */
    private int mListViewHeight = 0;

    /**
     * Whether the latest updateUI scrolled to the bottom; the keyboard and send-event handlers
     * scroll again only when it is true.
     */
    private boolean mAtLast = false;

    @Override
    public void initView() {

        mTarget = (UserBean) getIntent().getSerializableExtra(EXTRA_TARGET);

        if (mTarget == null || !UserCenter.isLogin()) {
            finish();
            return;
        }

        setTitle(mTarget.nickname);

        mSubmitButton = (Button) findViewById(R.id.btn_submit);

        mInputView = (WXEditText) findViewById(R.id.et_input);
        mInputView.setMaxLength(140);
        mInputView.setLengthLimitEnableView(mSubmitButton, 1);

        mListView = (XListView) findViewById(R.id.listview);
        mListView.setRefreshText(R.string._message_letter_refresh_text_normal, R.string._message_letter_refresh_text_ready);
        mListView.setRefreshTimeHide(true);
        mListView.setPullLoadEnable(false);
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);

        mAdapter = new MessageLetterAdapter(that);
        // Tapping a failed letter offers a resend, which goes through sendLetter again, or a
        // removal, which deletes the stored row and drops it from the list without scrolling.
        mAdapter.setOnFailureClickListener(new MessageLetterAdapter.OnFailureClickListener() {
            @Override
            public void OnClick(final MessageLetterBean item) {
                if (item != null) {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setMessage(R.string._message_letter_send_failure_message);
                    dialog.setPositiveButton(R.string._text_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendLetter(item);
                        }
                    });
                    dialog.setNegativeButton(R.string._text_remove, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.delete();
                            MessageLetterAty.this.mLetters.remove(item);

                            updateUI(false);
                        }
                    });
                    dialog.show(that.getSupportFragmentManager(), "resend");
                }
            }
        });

        mLetters = new ArrayList<MessageLetterBean>();

        mAdapter.setDatas(mLetters);
        mListView.setAdapter(mAdapter);
        // Pulling down loads the next older page instead of refreshing; pull-up loading is turned
        // off above.
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                loadMoreData();
            }

            @Override
            public void onLoadMore() {
            }
        });
        // Infers the soft keyboard from list height changes larger than 100 pixels. For example, a
        // list that goes from 1200 to 700 pixels shrinks by 500, so the overlay is shown and the
        // list jumps to its last row if it was last at the bottom. Growing back by more than 100
        // hides the overlay, and smaller changes only update the stored height.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mListView.getHeight();
                if (height > 0) {
                    if (mListViewHeight == 0) {
                        mListViewHeight = height;
                    }

                    if (mListViewHeight != height) {
                        // 高度发生了变化
                        if (mListViewHeight - height > 100) {
                            // 输入法弹出

                            // 滚动列表至底部
                            if (mAtLast) {
                                mListView.setSelection(mListView.getCount() - 1);
                            }

                            v_layer_4_send.setVisibility(View.VISIBLE);
                        } else if (height - mListViewHeight > 100) {
                            v_layer_4_send.setVisibility(View.GONE);
                        }
                        mListViewHeight = height;
                    }
                }
            }
        });

        mSubmitButton.setOnClickListener(this);

        v_layer_4_send = findViewById(R.id.v_layer_4_send);

        v_layer_4_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press is consumed; it hides the overlay and the keyboard together.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v_layer_4_send.setVisibility(View.GONE);
                    AndroidUtils.hideInputMethod(that);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Building the letter also clears the input box, before the letter is sent.
                MessageLetterBean bean = generateBean();
                sendLetter(bean);
                break;
        }
    }

    /**
     * Without a bound controller or a network, the letter is stored with state 2, the value
     * onDestroy also writes for failed sends, and the list is redrawn without scrolling. Otherwise
     * the letter goes to the controller, is stored with state 3 and a fresh timestamp, and is
     * moved to the end of the list so the view jumps to it.
     */
    private void sendLetter(MessageLetterBean bean) {
        if (mMessageController == null || !AndroidUtils.isNetworkAvailable(that)) {
            bean.state_send = 2;
            bean.insertOrUpdate();
            updateUI(false);
        } else {
            mMessageController.sendLetterMessage(bean);
            bean.state_send = 3;
            // Seconds since the epoch as a fraction, so 1500 ms becomes 1.5; a resend gets a new
            // time, so the onDestroy timeout counts from the resend.
            bean.create_at = (double) new Date().getTime() / 1000;
            bean.insertOrUpdate();

            // Removing the letter first keeps a resent letter from appearing twice; the match
            // relies on the bean's equals.
            if (mLetters.contains(bean)) {
                mLetters.remove(bean);
            }

            mLetters.add(bean);

            updateUI(true);
        }
    }

    /**
     * Redraws from mLetters and records in mAtLast whether the list was sent to its last row.
     */
    private void updateUI(boolean goLast) {
        mAdapter.notifyDataSetChanged();

        mAtLast = goLast;

        if (goLast) {
            mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * Builds an outgoing letter from the logged-in user to mTarget, already marked read and with
     * state 4, and empties the input box.
     */
    private MessageLetterBean generateBean() {
        MessageLetterBean bean = new MessageLetterBean();
        bean.type = 2;
        bean.target = mTarget;
        bean.state_read = MessageBean.STATE_READ;
        bean.create_at = (double) new Date().getTime() / 1000;
        bean.user_id = UserCenter.user().user_id;
        bean.content = mInputView.getText().toString();
        // The id is the MD5 of the timestamp printed with six decimals, so it comes from the
        // creation time alone.
        bean.msg_id = MD5Util.MD5(String.format("%f", bean.create_at));

        bean.state_send = 4;

        mInputView.setText("");

        return bean;
    }

    /**
     * Binds MessageService once; on connection the binder is used as IMessageController and asked
     * to fetch letters with the target, and if it is already bound the fetch is asked for
     * directly. Either way the local store is read from page 1 at once, without waiting for the
     * service.
     */
    @Override
    public void initData() {
        if (mMessageController == null) {
            Intent intent = new Intent(that, MessageService.class);
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (mMessageController == null) {
                        if (service instanceof IMessageController) {
                            mMessageController = (IMessageController) service;

                            mMessageController.updateLetterMessage(mTarget.user_id);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mMessageController = null;
                }
            };
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            mMessageController.updateLetterMessage(mTarget.user_id);
        }

        updateMessage();
    }

    private void updateMessage() {
        if (messageSubscription != null) {
            // A page load still running read the tables before the change, so it gives way.
            messageSubscription.unsubscribe();
        }
        // The unsubscribe above is needed because loadMoreData starts nothing while a load is
        // active; the reset makes the next increment request page 1.
        mPageIndex = 0;
        loadMoreData();
    }

    private Subscription messageSubscription;
    private Observable<List<MessageLetterBean>> messageObservable;
    private Action1<List<MessageLetterBean>> messageAction;

    private void loadMoreData() {

        // Built once and cold, so each subscribe runs the callable again on a new thread, for the
        // page that mPageIndex was advanced to just before.
        if (messageObservable == null) {
            messageObservable = Observable.fromCallable(new Callable<List<MessageLetterBean>>() {
                @Override
                public List<MessageLetterBean> call() throws Exception {
                    // mPageIndex is read when the callable runs, after loadMoreData has already
                    // incremented it. Letters with the target are marked read only when the page
                    // has rows.
                    List<MessageLetterBean> list = MessageLetterBean.getLimit(mTarget.user_id, mPageIndex);

                    if (list != null && !list.isEmpty()) {
                        MessageLetterBean.updateToRead(mTarget.user_id);
                        MessageBean.updateToRead(MessageLetterBean.class, list);
                    }

                    return list;
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
        }

        if (messageAction == null) {
            messageAction = new Action1<List<MessageLetterBean>>() {
                @Override
                public void call(List<MessageLetterBean> messages) {
                    updateData(messages);
                }
            };
        }

        // Under RxJava 1 a finished load counts as unsubscribed, so only a load still running
        // blocks this one, and a skipped request does not advance the page counter.
        if (messageSubscription == null || messageSubscription.isUnsubscribed()) {
            mPageIndex++;
            messageSubscription = messageObservable.subscribe(messageAction);
        }
    }

    /**
     * Results that arrive after the screen starts finishing are ignored. Page 1 replaces the list
     * and scrolls to the bottom; later pages insert each new letter at index 0, which reverses the
     * page's order and puts it above what is shown, without scrolling. An empty or null page steps
     * the counter back, so after an empty page 3 the index returns to 2 and the next pull asks for
     * page 3 again.
     */
    private void updateData(List<MessageLetterBean> list) {
        if (that != null && !that.isFinishing()) {
            if (list != null && !list.isEmpty()) {
                if (mPageIndex == 1) {
                    mLetters.clear();
                }

                for (MessageLetterBean bean : list) {
                    if (!mLetters.contains(bean)) {
                        mLetters.add(0, bean);
                    }
                }

                updateUI(mPageIndex == 1);
            } else {
                if (mPageIndex > 0) {
                    --mPageIndex;
                }
            }

            mListView.stopRefresh();
        }
    }


    /**
     * Handles service events on the main thread. New home results with unread letters from the
     * target make the controller fetch them; the letter-list event that follows with unread
     * letters reloads from page 1; a send event redraws and keeps the bottom position only if the
     * list was already there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event != null) {
            if (event instanceof MessageHomeEvent) {
                MessageHomeEvent e = (MessageHomeEvent) event;
                if (e.isSuccess && e.hasNew && mMessageController != null
                        && MessageLetterBean.getUnreadCount(mTarget.user_id) > 0) {
                    // 有新的私信消息过来
                    mMessageController.updateLetterMessage(mTarget.user_id);
                } else {
                    mListView.stopRefresh();
                }
            } else if (event instanceof MessageLetterListEvent) {
                mListView.stopRefresh();

                MessageLetterListEvent e = (MessageLetterListEvent) event;
                if (e.hasNew && MessageLetterBean.getUnreadCount(mTarget.user_id) > 0) {
                    // 有新的私信消息过来
                    updateMessage();
                }
            } else if (event instanceof MessageLetterSendEvent) {
                updateUI(mAtLast);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach only a live screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (mConnection != null) {
            unbindService(mConnection);
        }

        // 将超时仍未发出的消息标记为发送失败
        try {
            // Letters still in state 3 that Utility.isNeedShowTime4Letter flags against the
            // current time in seconds are stored with state 2, the state used for failed sends.
            // Any throwable is swallowed so the rest of the teardown still runs.
            for (MessageLetterBean bean : mLetters) {
                if (bean.state_send == 3) {
                    if (Utility.isNeedShowTime4Letter((double) new Date().getTime() / 1000, bean.create_at)) {
                        bean.state_send = 2;
                        bean.insertOrUpdate();
                    }
                }
            }
        } catch (Throwable e) {

        }

        // Stops a page load still running so that its result is not delivered after teardown.
        if (messageSubscription != null && !messageSubscription.isUnsubscribed()) {
            messageSubscription.unsubscribe();
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
