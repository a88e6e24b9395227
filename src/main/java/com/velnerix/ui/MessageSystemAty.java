/*
 * Shows system messages in a pull-to-refresh list, loading them from local storage page by page on
 * a background thread and marking each loaded page read. initData binds to MessageService and,
 * once a binder that implements IMessageController arrives, asks it to update all messages. The
 * activity then waits on EventBus for a MessageHomeEvent that reports new unread messages, which
 * restarts loading from the first page. mPageIndex, the shared observable and the single current
 * subscription keep one page request delivering at a time, and updateData merges each result and
 * decides whether more pages can be pulled. onDestroy unregisters, unbinds and cancels a pending
 * delivery.
 */
package com.velnerix.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.velnerix.adapter.MessageSystemAdapter;
import com.velnerix.bean.MessageBean;
import com.velnerix.bean.MessageSystemBean;
import com.velnerix.bean.event.MessageHomeEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.huangfeng.R;
import com.velnerix.service.IMessageController;
import com.velnerix.service.MessageService;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.widget.XListView;

import java.util.ArrayList;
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
 * 系统消息
 */
public class MessageSystemAty extends BaseLoadingAty {

    private XListView mListView;
    private MessageSystemAdapter mAdapter;
    private ArrayList<MessageSystemBean> mSystems;

    /**
     * Number of pages requested so far: loadMoreData increments it before subscribing, so the
     * first load queries with 1, and updateData rolls it back when a page comes back empty so that
     * page is asked for again next time.
     */
    private int mPageIndex = 0;

    /**
     * Set only once binding has been started, so onDestroy unbinds only when a bind was actually
     * made.
     */
    private ServiceConnection mConnection;
    /**
     * Null until the service connects and again after it disconnects; the refresh listener falls
     * back to stopping the spinner while it is null.
     */
    private IMessageController mMessageController;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        // The list is the whole content view and is kept for later paging and footer updates.
        return mListView = new XListView(that);
    }

    @Override
    public void initView() {
        setTitle(R.string._message_center_system_title);
        setEmptyText(R.string._message_center_empty);

        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setVerticalScrollBarEnabled(false);

        mAdapter = new MessageSystemAdapter(that);
        // The adapter's backing list; updateData edits it in place and calls notifyDataSetChanged,
        // so it must not be replaced by another list.
        mSystems = new ArrayList<MessageSystemBean>();
        mAdapter.setDatas(mSystems);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // The refresh result comes back as a MessageHomeEvent, whose handler stops the
                // spinner; with no controller there is nothing to wait for, so it stops at once.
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
    }

    @Override
    public void initData() {
        // When a controller is already held, initData skips binding and only asks for a fresh
        // update.
        if (mMessageController == null) {
            Intent intent = new Intent(that, MessageService.class);
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Ignores a second connect callback and any binder that does not implement
                    // IMessageController.
                    if (mMessageController == null && service instanceof IMessageController) {
                        mMessageController = (IMessageController) service;
                        mMessageController.updateAllMessage();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mMessageController = null;
                }

            };
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        } else {
            mMessageController.updateAllMessage();
        }
        // Shows what is already stored right away, without waiting for the service.
        updateMessage();
    }

    private Observable<List<MessageSystemBean>> messageObservable;
    private Action1<List<MessageSystemBean>> messageAction;
    /**
     * The current page load. RxJava's subscribe(Action1) wrapper unsubscribes it once the result
     * is delivered, which is what lets loadMoreData start the next page.
     */
    private Subscription messageSubscription;

    private void updateMessage() {
        if (messageSubscription != null) {
            // A page load still running read the tables before the change, so it gives way.
            messageSubscription.unsubscribe();
        }
        // Reset so the increment in loadMoreData makes the request page 1, which updateData treats
        // as a replacement of the list.
        mPageIndex = 0;
        loadMoreData();
    }

    private void loadMoreData() {
        if (messageObservable == null) {
            // Built only once. Each subscribe reruns the callable on a new thread, which reads the
            // requested page and marks its rows read, and the result is delivered on the main thread.
            messageObservable = Observable.fromCallable(new Callable<List<MessageSystemBean>>() {

                @Override
                public List<MessageSystemBean> call() throws Exception {
                    // mPageIndex is read when the callable runs on the worker thread, after
                    // loadMoreData has incremented it.
                    List<MessageSystemBean> datas = MessageSystemBean.getLimit(MessageSystemBean.class, mPageIndex);
                    if (datas != null && !datas.isEmpty()) {
                        MessageBean.updateToRead(MessageSystemBean.class, datas);
                    }
                    return datas;
                }

            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
        }
        if (messageAction == null) {
            messageAction = new Action1<List<MessageSystemBean>>() {

                @Override
                public void call(List<MessageSystemBean> messages) {
                    updateData(messages);
                }
            };
        }
        // A load that is still pending blocks another, so a load-more gesture made meanwhile is
        // dropped, not queued.
        if (messageSubscription == null || messageSubscription.isUnsubscribed()) {
            mPageIndex++;
            messageSubscription = messageObservable.subscribe(messageAction);
        }
    }

    private void updateData(List<MessageSystemBean> list) {
        // The result can arrive after the user has left the screen.
        if (that == null || that.isFinishing()) {
            return;
        }
        // Captured before a possible rollback so the footer check below uses the page count that
        // was requested.
        final int pageNum = mPageIndex;
        if (list != null && !list.isEmpty()) {
            // Page 1 replaces the list; later pages append, and contains() uses MessageSystemBean
            // equality to drop rows already shown.
            if (mPageIndex == 1) {
                mSystems.clear();
            }
            for (MessageSystemBean bean : list) {
                if (!mSystems.contains(bean)) {
                    mSystems.add(bean);
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (mPageIndex > 0) {
            mPageIndex--;
        }

        mListView.stopRefresh();
        mListView.stopLoadMore();
        // With N as DEFAULT_PAGE_COUNT, after two full pages pageNum is 2 and size 2N ≥ 2N, so
        // paging stays on; an empty third page leaves pageNum 3 and size 2N < 3N, so paging turns
        // off and the no-more footer is shown.
        if (mSystems.size() >= (pageNum * MessageBean.DEFAULT_PAGE_COUNT)) {
            mListView.setPullLoadEnable(true);
        } else {
            mListView.setPullLoadEnable(false);
            mListView.setNoLoadFooterView(getString(R.string.xlistview_footer_hint_no_more), null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        // The bus delivers every Event subtype here; only MessageHomeEvent is handled.
        if (event == null || !(event instanceof MessageHomeEvent)) {
            return;
        }
        // The refresh spinner stops on every home event, whether or not a reload follows.
        mListView.stopRefresh();
        MessageHomeEvent mhe = (MessageHomeEvent) event;
        // Reloads only when the update succeeded, reported new messages and the table still has
        // unread system rows.
        if (mhe.isSuccess && mhe.hasNew && MessageSystemBean.getUnreadCount(MessageSystemBean.class) > 0) {
            updateMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mConnection != null) {
            unbindService(mConnection);
        }
        // Cancels a page result still pending so updateData is not called after destroy.
        if (messageSubscription != null && !messageSubscription.isUnsubscribed()) {
            messageSubscription.unsubscribe();
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

}
