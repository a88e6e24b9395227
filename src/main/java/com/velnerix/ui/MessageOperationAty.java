/*
 * Lists locally stored operation messages a page at a time, in a pull-to-refresh list that forms
 * the whole content view. Pages are read on a new thread, marked read when they have rows, and
 * appended on the main thread. Pulling down asks the bound MessageService to fetch all messages;
 * the MessageHomeEvent it posts then reloads from page 1 when unread operation messages are
 * stored. Pull-up loading stays on only while the list holds a full page for each page requested.
 */
package com.velnerix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;

import com.velnerix.adapter.MessageOperationAdapter;
import com.velnerix.bean.MessageBean;
import com.velnerix.bean.MessageOperationBean;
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
 * 运营消息列表
 */
public class MessageOperationAty extends BaseLoadingAty {

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        // The list is created here, before initView configures it.
        mListView = new XListView(that);
        return mListView;
    }

    private ServiceConnection mConnection;

    private XListView mListView;
    private MessageOperationAdapter mAdapter;

    private ArrayList<MessageOperationBean> mOperations;

    private IMessageController mMessageController;
    /**
     * Last page requested, 0 before any load; loadMoreData advances it just before subscribing.
     */
    private int mPageIndex = 0;

    @Override
    public void initView() {
        setTitle(R.string._message_center_operation_title);
        setEmptyText(R.string._message_center_empty);

        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setVerticalScrollBarEnabled(false);

        mAdapter = new MessageOperationAdapter(that);
        mOperations = new ArrayList<MessageOperationBean>();
        mAdapter.setDatas(mOperations);

        mListView.setAdapter(mAdapter);
        // Without a bound controller there is nothing to fetch, so the refresh spinner is stopped
        // at once.
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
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
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                position = position - mListView.getHeaderViewsCount();
                if (position >= 0 && position < mAdapter.getCount()) {
                    MessageOperationBean item = (MessageOperationBean) mAdapter.getItem(position);
                }
            }
        });
    }

    /**
     * Binds MessageService once and asks it to refresh all messages, either on connection or right
     * away if it is already bound; the local list is read from page 1 without waiting.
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
                            mMessageController.updateAllMessage();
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
            mMessageController.updateAllMessage();
        }

        updateMessage();
    }

    private void updateMessage() {
        if (messageSubscription != null) {
            // A page load still running read the tables before the change, so it gives way.
            messageSubscription.unsubscribe();
        }
        // Reset so that the increment in loadMoreData requests page 1; the unsubscribe above is
        // needed because loadMoreData starts nothing while a load is active.
        mPageIndex = 0;
        loadMoreData();
    }

    private Subscription messageSubscription;
    private Observable<List<MessageOperationBean>> messageObservable;
    private Action1<List<MessageOperationBean>> messageAction;

    private void loadMoreData() {

        // Built once and cold. Each subscribe advances mPageIndex and reruns the callable on a
        // background thread. A subscription already running blocks new ones.
        if (messageObservable == null) {
            messageObservable = Observable.fromCallable(new Callable<List<MessageOperationBean>>() {
                @Override
                public List<MessageOperationBean> call() throws Exception {
                    // Reads mPageIndex when it runs, which is after loadMoreData has incremented
                    // it.
                    List<MessageOperationBean> list = MessageBean.getLimit(MessageOperationBean.class, mPageIndex);

                    if (list != null && !list.isEmpty()) {
                        MessageBean.updateToRead(MessageOperationBean.class, list);
                    }

                    return list;
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
        }

        if (messageAction == null) {
            messageAction = new Action1<List<MessageOperationBean>>() {
                @Override
                public void call(List<MessageOperationBean> messages) {
                    updateData(messages);
                }
            };
        }

        // Under RxJava 1 a completed load reports unsubscribed, so only a running load causes this
        // call to be skipped, and the page counter is left unchanged.
        if (messageSubscription == null || messageSubscription.isUnsubscribed()) {
            mPageIndex++;
            messageSubscription = messageObservable.subscribe(messageAction);
        }
    }


    /**
     * Page 1 replaces the list, and later pages append the rows not already present by equals. An
     * empty or null page steps the counter back, so the same page is requested next time.
     */
    private void updateData(List<MessageOperationBean> list) {
        if (that != null && !that.isFinishing()) {
            // Captured before the step back, so the fullness check below uses the page just
            // requested.
            int index = mPageIndex;
            if (list != null && !list.isEmpty()) {
                if (mPageIndex == 1) {
                    mOperations.clear();
                }

                for (MessageOperationBean bean : list) {
                    if (!mOperations.contains(bean)) {
                        mOperations.add(bean);
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                if (mPageIndex > 0) {
                    --mPageIndex;
                }
            }
            mListView.stopRefresh();
            mListView.stopLoadMore();
            // Load-more stays on while the list holds a full page for each requested page. With a
            // page size of 20, the list needs 40 rows after page 2; if page 3 then comes back
            // empty, index is still 3 and 40 is below 60, so loading stops and the no-more footer
            // shows.
            if (mOperations.size() >= index * MessageBean.DEFAULT_PAGE_COUNT) {
                mListView.setPullLoadEnable(true);
            } else {
                mListView.setPullLoadEnable(false);
                mListView.setNoLoadFooterView(getString(R.string.xlistview_footer_hint_no_more), null);
            }
        }
    }

    /**
     * Stops the refresh spinner on any home event, and reloads from page 1 only when the fetch
     * succeeded with news and unread operation messages are stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event != null && event instanceof MessageHomeEvent) {
            mListView.stopRefresh();

            MessageHomeEvent e = (MessageHomeEvent) event;
            if (e.isSuccess && e.hasNew && MessageOperationBean.getUnreadCount(MessageOperationBean.class) > 0) {
                updateMessage();
            }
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

        // Stops a pending load so that its result is not delivered to a destroyed screen.
        if (messageSubscription != null && !messageSubscription.isUnsubscribed()) {
            messageSubscription.unsubscribe();
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
