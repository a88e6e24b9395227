/*
 * Shows the message center as one list of operation, system and letter rows, loaded page by page
 * from local storage. The activity binds to MessageService for an IMessageController, which it
 * asks to refresh all messages on bind and on pull-to-refresh. A successful MessageHomeEvent that
 * reports new data, each resume, and each swipe deletion restart loading at page 1 through
 * updateMessage. loadMoreData runs one cached fromCallable observable on a new thread that reads
 * mPageIndex, and updateData merges each page into mMessageCenter, which the adapter displays.
 * EventBus registration in onCreate and unbinding and unregistering in onDestroy bracket this
 * work.
 */
package com.velnerix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.velnerix.adapter.MessageCenterAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageBean;
import com.velnerix.bean.MessageCenterBean;
import com.velnerix.bean.MessageCenterLetterBean;
import com.velnerix.bean.MessageCenterOperationBean;
import com.velnerix.bean.MessageCenterSystemBean;
import com.velnerix.bean.MessageLetterBean;
import com.velnerix.bean.MessageOperationBean;
import com.velnerix.bean.MessageSystemBean;
import com.velnerix.bean.event.MessageHomeEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.service.IMessageController;
import com.velnerix.service.MessageService;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.XSwipeMenuListView;
import com.velnerix.widget.swipemenulistview.SwipeMenu;
import com.velnerix.widget.swipemenulistview.SwipeMenuCreator;
import com.velnerix.widget.swipemenulistview.SwipeMenuItem;

import java.util.ArrayList;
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
 * The casts in the click handlers show the row view types: 1 is the operation row, 2 the system
 * row and 3 a letter row; type 0 rows get no swipe menu and ignore clicks.
 */
public class MessageCenterAty extends BaseLoadingAty {

    private XSwipeMenuListView mListView;
    private IMessageController mMessageController;
    private MessageCenterAdapter mAdapter;
    private ServiceConnection mConnection;
    /**
     * Opaque ARGB color used as the background of the swipe delete button.
     */
    private final int DELETE_COLOR = 0xFFFF3B30;

    /**
     * Number of the last requested page, where 0 means none. It is volatile because the callable
     * reads it on a background thread while the main thread changes it.
     */
    private volatile int mPageIndex = 0;
    private MessageCenterBean mMessageCenter;
    /**
     * Set when a letter row is opened. While it is set, loaded letters with this target have their
     * unreadCount forced to 0. onResume clears it.
     */
    private String mLetterTargetId;
    /**
     * Built once and reused for every page, so all three fields persist across loads.
     */
    private Observable<MessageCenterBean> messageObservable;
    private Subscription messageSubscription;
    private Action1<MessageCenterBean> messageAction;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        // The list itself is the whole content view.
        mListView = new XSwipeMenuListView(that);
        return mListView;
    }

    @Override
    public void initView() {
        setTitle(R.string._message_center_title);

        getNavigationBar().setRightIcon(R.drawable.ic_title_contacts,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opening contacts needs a login, so a logged-out user is sent to the
                        // login screen first.
                        if (!UserCenter.isLogin()) {
                            LoginAty.start(that);
                        } else {
                            WXIntent intent = new WXIntent(HomeAty.PACKAGE_NAME, Contact4LetterAty.class);
                            startPluginActivity(intent);
                        }
                    }
                });

        setEmptyText(R.string._message_center_empty);
        // A cache color hint of 0 is transparent.
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setVerticalScrollBarEnabled(false);
        mAdapter = new MessageCenterAdapter(that);
        mMessageCenter = new MessageCenterBean();
        mAdapter.setData(mMessageCenter);
        mListView.setAdapter(mAdapter);

        // set pull to refresh
        mListView.setXListViewListener(new XSwipeMenuListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Until the service is bound there is nothing to refresh, so the pull spinner is
                // stopped at once rather than left running.
                if (mMessageController != null) {
                    mMessageController.updateAllMessage();
                } else {
                    mListView.stopRefresh();
                }
            }

            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });

        // swipe-to-delete item for operation, system and letter rows
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu swipeMenu) {

                // Only types 1 to 3 get a delete item, and type 0 gets an empty menu.
                switch (swipeMenu.getViewType()) {
                    case 1:
                    case 2:
                    case 3:
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getApplicationContext());
                        deleteItem.setBackground(new ColorDrawable(DELETE_COLOR));
                        // The 90dp width is converted to pixels for this device.
                        deleteItem.setWidth(AndroidUtils.dip2px(that, 90));
                        deleteItem.setTitle(R.string._text_remove);
                        deleteItem.setTitleColor(0xffffffff);
                        deleteItem.setTitleSize(18);
                        swipeMenu.addMenuItem(deleteItem);
                        break;
                }
            }
        };
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new XSwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Rejects positions outside the adapter before any cast or removal.
                if (position >= 0 && position < mAdapter.getCount()) {
                    if (menu.getViewType() != 0) {
                        switch (menu.getViewType()) {
                            case 1:
                                // Deleting the operation row removes every stored operation
                                // message, not just one. The system row behaves the same way.
                                MessageOperationBean.removeAll(MessageOperationBean.class);
                                break;
                            case 2:
                                MessageSystemBean.removeAll(MessageSystemBean.class);
                                break;
                            case 3:
                                // A letter row deletes only its own conversation. It is removed
                                // from local storage and also passed to the service with the last
                                // letter's create_at.
                                MessageCenterLetterBean letterMessage = (MessageCenterLetterBean) mAdapter
                                        .getItem(position);
                                if (letterMessage != null) {
                                    MessageLetterBean letterBean = letterMessage.last_letter;
                                    MessageLetterBean.remove(letterBean.getTargetId());
                                    if (mMessageController != null) {
                                        mMessageController.removeLetterMessage(letterBean.getTargetId(),
                                                letterBean.create_at);
                                    }
                                } else
                                    return;
                        }
                        // Reloads from page 1 so the list reflects what was just removed.
                        updateMessage();
                    }
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header views, so they are shifted to adapter indexes
                // first.
                position = position - mListView.getHeaderViewsCount();
                if (position >= 0 && position < mAdapter.getCount() && mAdapter.getItemViewType(position) != 0) {
                    Object obj = mAdapter.getItem(position);
                    if (obj == null) {
                        return;
                    }
                    WXIntent intent;
                    switch (mAdapter.getItemViewType(position)) {
                        case 1:
                            intent = new WXIntent(VelnerixApp.getLocaPackageName(), MessageOperationAty.class);
                            startPluginActivity(intent);
                            MessageCenterOperationBean operationBean = (MessageCenterOperationBean) obj;
                            // Opening the operation or system list marks its row read locally,
                            // without waiting for a reload.
                            operationBean.unreadCount = 0;
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 2:
                            intent = new WXIntent(VelnerixApp.getLocaPackageName(), MessageSystemAty.class);
                            startPluginActivity(intent);
                            MessageCenterSystemBean systemMessage = (MessageCenterSystemBean) obj;
                            systemMessage.unreadCount = 0;
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            MessageCenterLetterBean letterMessage = (MessageCenterLetterBean) obj;

                            MessageLetterAty.startMessageLetterAty(that, letterMessage.last_letter.getTarget());
                            // Remembered so the next reload does not show this conversation as
                            // unread again.
                            mLetterTargetId = letterMessage.last_letter.getTargetId();
                            letterMessage.unreadCount = 0;
                            mAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        // Binds only once. If a controller is already held, it only asks for a refresh.
        if (mMessageController == null) {
            Intent intent = new Intent(that, MessageService.class);
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mMessageController = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // A repeated connection is ignored, and a binder that is not an
                    // IMessageController leaves the controller null.
                    if (mMessageController == null) {
                        if (service instanceof IMessageController) {
                            mMessageController = (IMessageController) service;

                            mMessageController.updateAllMessage();
                        }
                    }
                }
            };
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            mMessageController.updateAllMessage();
        }

    }

    /**
     * Restarts paging from page 1 and cancels any load in flight.
     */
    private void updateMessage() {
        if (messageSubscription != null) {
            // A page load still running read the tables before the change, so it gives way.
            messageSubscription.unsubscribe();
        }
        // Reset to 0 so that loadMoreData increments it to 1, which updateData treats as the first
        // page.
        mPageIndex = 0;
        loadMoreData();
    }

    /**
     * Each subscribe advances mPageIndex and re-runs the callable, so the first call
     * after a reset to 0 fetches page 1. A new subscribe happens only when no earlier one is still
     * pending. fromCallable unsubscribes once it emits, so calls made while a page is loading are
     * dropped rather than queued.
     */
    private void loadMoreData() {

        if (messageObservable == null) {
            messageObservable = Observable.fromCallable(new Callable<MessageCenterBean>() {
                @Override
                public MessageCenterBean call() throws Exception {
                    // mPageIndex is read when the callable runs, not when the observable is built,
                    // so one cached observable serves every page.
                    return MessageCenterBean.getCenterMessage(mPageIndex);
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
        }

        if (messageAction == null) {
            messageAction = new Action1<MessageCenterBean>() {
                @Override
                public void call(MessageCenterBean centerMessage) {
                    updateData(centerMessage);
                }
            };
        }

        // Starts a load only when none is pending, so load-more calls during a load are ignored.
        if (messageSubscription == null || messageSubscription.isUnsubscribed()) {
            // Incremented before subscribing, so the callable already sees the new page number.
            mPageIndex++;
            messageSubscription = messageObservable.subscribe(messageAction);
        }
    }

    private void updateData(MessageCenterBean centerMessage) {
        // A result can arrive after the activity started finishing, and then it is dropped.
        if (that == null || that.isFinishing()) { return; }
        // Snapshot of the requested page, taken before the empty branch can decrement mPageIndex.
        // The checks below use the page that was actually requested.
        int index = mPageIndex;
        if (centerMessage.hasMessage()) {
            if (mMessageCenter.letters == null) {
                mMessageCenter.letters = new ArrayList<MessageCenterLetterBean>();
            }
            // Page 1 replaces the system and operation rows and the letter list. Later pages only
            // add letters.
            if (mPageIndex == 1) {
                mMessageCenter.letters.clear();
                mMessageCenter.system = centerMessage.system;
                mMessageCenter.operation = centerMessage.operation;
            }
            if (centerMessage.letters != null) {
                for (MessageCenterLetterBean bean : centerMessage.letters) {
                    if (!TextUtils.isEmpty(mLetterTargetId) &&
                            mLetterTargetId.equals(bean.last_letter.getTargetId())) {
                        bean.unreadCount = 0;
                    }
                    // contains and indexOf depend on MessageCenterLetterBean's equals. A letter
                    // already listed keeps its place and only takes the new unread count.
                    if (mMessageCenter.letters.contains(bean)) {
                        mMessageCenter.letters.get(mMessageCenter.letters.indexOf(bean)).unreadCount = bean.unreadCount;
                    } else {
                        mMessageCenter.letters.add(bean);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // An empty page steps back, so the next load-more asks for the same page again. For
            // example, if page 3 comes back empty, mPageIndex drops to 2 and the next loadMoreData
            // requests 3 again.
            if (mPageIndex > 0) {
                mPageIndex = mPageIndex - 1;
            }
            // An empty first page means there are no messages at all, so every section is cleared.
            if (index == 1) {
                mMessageCenter.system = null;
                mMessageCenter.operation = null;
                mMessageCenter.letters = null;
                mAdapter.notifyDataSetChanged();
            }
        }
        mListView.stopRefresh();
        mListView.stopLoadMore();

        // Load-more stays on only while every page so far was full. For example, after page 2 it
        // needs at least twice DEFAULT_PAGE_COUNT letters. letters is non-null here because the
        // hasMessage branch above creates it.
        if (centerMessage.hasMessage() && mMessageCenter.letters.size() >= index * MessageBean.DEFAULT_PAGE_COUNT) {
            mListView.setPullLoadEnable(true);
        } else {
            mListView.setPullLoadEnable(false);
        }
        // The empty view appears only when the first page is empty. An empty later page keeps the
        // rows already loaded.
        if (index == 1 && !centerMessage.hasMessage()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from page 1, which picks up changes made in screens opened from this
        // list.
        updateMessage();
        if (!TextUtils.isEmpty(mLetterTargetId)) {
            mLetterTargetId = null;
        }
    }

    /**
     * Delivered on the main thread, so it can touch the list and start a load directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event != null) {
            if (event instanceof MessageHomeEvent) {
                // Any MessageHomeEvent ends the pull refresh, even a failed one. Only a success
                // that reports new data triggers a reload.
                mListView.stopRefresh();
                MessageHomeEvent messageHomeEvent = (MessageHomeEvent) event;
                if (messageHomeEvent.isSuccess && messageHomeEvent.hasNew) {
                    updateMessage();
                }
            }
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // mConnection is set only when binding was started, so unbinding is skipped otherwise.
        if (mConnection != null) {
            unbindService(mConnection);
        }
        // Cancels a pending page load so that updateData does not run against the destroyed
        // activity.
        if (messageSubscription != null && !messageSubscription.isUnsubscribed()) {
            messageSubscription.unsubscribe();
        }
    }

}
