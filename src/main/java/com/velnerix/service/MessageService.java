/*
 * Keeps a long poll on "/async/msg" running and fetches message data whenever the poll reports
 * something new. Each successful poll may set follow and task tips and post EventBus events, then
 * re-arms itself through the main-thread handler. Failed polls are retried only while the
 * consecutive error count is below five. Network, login and enable events restart or stop polling.
 * Fetched home messages and letters are saved locally, a delete request carrying a timestamp taken
 * from them is then sent, and the outcome is announced as an EventBus event. Bound clients trigger
 * fetch, delete and send through MessageBinder.
 */
package com.velnerix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.MessageAsyncResponse;
import com.velnerix.bean.MessageHomeResponse;
import com.velnerix.bean.MessageLetterBean;
import com.velnerix.bean.MessageLetterListResponse;
import com.velnerix.bean.MessageLetterSendResponse;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.bean.event.LongPollingEnableEvent;
import com.velnerix.bean.event.MessageFollowEvent;
import com.velnerix.bean.event.MessageHomeEvent;
import com.velnerix.bean.event.MessageLetterListEvent;
import com.velnerix.bean.event.MessageLetterSendEvent;
import com.velnerix.bean.event.MessageTaskEvent;
import com.velnerix.bean.event.NetworkStateEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.engine.FollowEngine;
import com.velnerix.engine.LetterEngine;
import com.velnerix.engine.TaskEngine;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.LongPolling;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefHFUtils;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

public class MessageService extends Service {
    private static final String TAG = "MessageService";
    private MessageBinder mBinder;
    private LongPolling mLongPolling;
    /**
     * The token used by the last poll start; login events compare against it to detect an account
     * change.
     */
    private String mCurUt = "";
    private Handler mHandler;
    /**
     * Checked by queued restarts so that a poll callback arriving after onDestroy does not open a
     * new connection.
     */
    private boolean mDestroyed;
    /**
     * Consecutive poll failures; it is reset only by a successful poll.
     */
    private int countError;

    @NonNull
    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created once and reused, but every bind also restarts polling.
        if (mBinder == null) {
            mBinder = new MessageBinder();
        }
        startLongPolling();
        LogTools.e(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        mHandler = new Handler();
        // One full fetch at creation, before the first poll reports anything.
        getAllMessage();
        startLongPolling();
        LogTools.e(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLongPolling();
        LogTools.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogTools.e(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogTools.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    //开启长连接刷新
    private void startLongPolling() {
        // One LongPolling instance is reused. The token is read fresh on every call, so a login
        // change takes effect at the next start, and an empty token is simply omitted.
        if (mLongPolling == null) {
            mLongPolling = new LongPolling();
        }
        OkParams params = new OkParams();
        mCurUt = Utility.getUt();
        if (!StringUtils.isEmpty(mCurUt)) {
            params.put("ut", mCurUt);
        }

        mLongPolling.startConnection("/async/msg", params, new OnRequestListener() {
            @Override
            public void loadDataSuccess(Object t) {
                if (t instanceof MessageAsyncResponse) {
                    MessageAsyncResponse bean = (MessageAsyncResponse) t;
                    if (bean.isSuccess() && bean.data != null) {
                        if (bean.data.has_new_msg) {
                            // Posted through mHandler, so getAllMessage runs on the thread that
                            // created the handler, which is the main thread in onCreate.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getAllMessage();
                                }
                            });
                        }
                        // The follow and task flags act only while a user is logged in.
                        if (bean.data.has_new_follow && UserCenter.isLogin()) {
                            FollowEngine.setFansNewTip(MessageService.this, true);
                            EventBus.getDefault().post(new MessageFollowEvent(bean.data.has_new_follow));
                        }
                        if (bean.data.has_new_task && UserCenter.isLogin()) {
                            TaskEngine.setTaskNewTip(MessageService.this, true);
                            EventBus.getDefault().post(new MessageTaskEvent(bean.data.has_new_task));
                        }
                        countError = 0;
                        // 200不出异常时，继续startLongPolling
                        startLongPollingOnMainThread();
                        return;
                    }
                }
                // A wrong response type, a failed status or missing data all count as a poll
                // error.
                loadDataError(null);
            }

            @Override
            public void loadDataError(Throwable t) {
                // For example, errors one through four each re-arm the poll, and the fifth stops
                // it. Later event-driven starts still open one poll each, but since the count
                // stays at five or more until a success, each further failure ends without a
                // retry.
                countError++;
                if (countError < 5) {
                    startLongPollingOnMainThread();
                }
            }

        }, MessageAsyncResponse.class);
    }

    // restarts polling through the main-thread handler
    private void startLongPollingOnMainThread() {
        // The destroyed flag is checked when the runnable runs rather than when it is posted,
        // because callbacks can outlive the service.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    startLongPolling();
                }
            }
        });
    }

    private void endLongPolling() {
        if (mLongPolling != null) {
            mLongPolling.disconnect();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        EventBus.getDefault().unregister(this);
        endLongPolling();
        // Drops pending fetch and restart runnables so none runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        LogTools.e(TAG, "onDestroy");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event ev) {
        if (ev != null) {
            if (ev instanceof NetworkStateEvent) {
                NetworkStateEvent event = (NetworkStateEvent) ev;
                // Wifi and Mobile restart polling, and NoNetwork disconnects it.
                switch (event.state) {
                    case Wifi:
                    case Mobile:
                        startLongPolling();
                        break;
                    case NoNetwork:
                        endLongPolling();
                        break;
                }
            } else if (ev instanceof LoginStateEvent) {
                // A changed token drops the old poll and refetches for the new account; polling
                // restarts either way, now with the current token.
                if (!Utility.getUt().equals(mCurUt)) {
                    endLongPolling();
                    getAllMessage();
                }
                startLongPolling();
            } else if (ev instanceof LongPollingEnableEvent) {
                startLongPolling();
            }
        }
    }

    private void getAllMessage() {
        OkParams params = new OkParams();
        if (UserCenter.isLogin()) {
            params.put("ut", Utility.getUt());
        }
        // The stored system-message timestamp is sent as lrt; it stays absent until the first
        // response that carries system messages.
        String lrt = PrefHFUtils.getInstance(this).getString("message_system_timestamp", "");
        if (!StringUtils.isEmpty(lrt)) {
            params.put("lrt", lrt);
        }
        HttpManager.loadData("get", "/messages/home", params, new OnRequestListener() {
            @Override
            public void loadDataSuccess(Object t) {
                if (t != null && t instanceof MessageHomeResponse) {
                    MessageHomeResponse resp = (MessageHomeResponse) t;
                    if (resp.isSuccess()) {
                        try {
                            boolean hasNew = resp.data != null && resp.data.hasMessage();
                            if (hasNew) {
                                // Only when save reports true is a delete request sent, carrying
                                // the create_at of the first entry in msgs.
                                if (resp.data.save()) {
                                    //删除操作一下所有消息
                                    deleteOperationMessage4Server(resp.data.msgs.get(0).create_at);
                                }
                                if (resp.data.sys_msgs != null && !resp.data.sys_msgs.isEmpty()) {
                                    // The first system message's timestamp is stored in the same
                                    // format the delete calls use, and the next fetch sends it as
                                    // lrt.
                                    String timestamp = getFormatLrt(resp.data.sys_msgs.get(0).create_at);
                                    PrefHFUtils.getInstance(MessageService.this).addString("message_system_timestamp", timestamp);
                                }
                            }
                            EventBus.getDefault().post(new MessageHomeEvent(true, hasNew));
                            return;
                        } catch (Throwable e) {
                            LogTools.e(TAG, e);
                        }
                    }
                }
                EventBus.getDefault().post(new MessageHomeEvent(false));
            }

            @Override
            public void loadDataError(Throwable t) {
                EventBus.getDefault().post(new MessageHomeEvent(false));
            }

        }, MessageHomeResponse.class);
    }

    private void getLetterMessage(final String targetId) {
        // When logged out or given an empty target, nothing is requested and no event is posted.
        if (UserCenter.isLogin() && !StringUtils.isEmpty(targetId)) {
            OkParams params = new OkParams();
            params.put("ut", Utility.getUt());
            params.put("sender", targetId);
            HttpManager.loadData("get", "/letters/detail", params, new OnRequestListener() {
                @Override
                public void loadDataSuccess(Object t) {
                    if (t != null && t instanceof MessageLetterListResponse) {
                        MessageLetterListResponse resp = (MessageLetterListResponse) t;
                        if (resp.isSuccess()) {
                            try {
                                boolean hasNew = resp.data.hasMessage();
                                if (hasNew) {
                                    resp.data.save();
                                    MessageLetterBean letter = resp.data.letters.get(0);
                                    //删除私信消息一条
                                    deleteLetterMessage4Server(letter.create_at, letter.getTargetId());
                                }
                                EventBus.getDefault().post(new MessageLetterListEvent(true, hasNew));
                                return;
                            } catch (Throwable e) {
                                LogTools.e(TAG, e);
                            }
                        }
                    }
                    EventBus.getDefault().post(new MessageLetterListEvent(false));
                }

                @Override
                public void loadDataError(Throwable t) {
                    EventBus.getDefault().post(new MessageLetterListEvent(false));
                }
            }, MessageLetterListResponse.class);
        }
    }

    private void deleteOperationMessage4Server(double lrt) {
        if (UserCenter.isLogin()) {
            OkParams params = new OkParams();
            params.put("ut", Utility.getUt());
            params.put("lrt", getFormatLrt(lrt));
            // Fire-and-forget: a null listener means the outcome is never observed.
            HttpManager.loadData("post", "/messages/delete", params, null, EmptyResponse.class);
        }
    }

    private void deleteLetterMessage4Server(double lrt, String targetId) {
        if (UserCenter.isLogin()) {
            OkParams params = new OkParams();
            params.put("ut", Utility.getUt());
            params.put("lrt", getFormatLrt(lrt));
            params.put("sender", targetId);
            HttpManager.loadData("post", "/letters/delete", params, null, EmptyResponse.class);
        }
    }

    // adds a small offset to the timestamp before formatting it
    private String getFormatLrt(double lrt) {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals; for example,
        // 1500000000.5 becomes "1500000000.500010".
        return String.format(Locale.US, "%f", lrt + 0.00001);
    }

    private void sendLetter(final MessageLetterBean bean) {
        // On success the bean is updated from the response and a success event is posted; any
        // other outcome marks the bean's state_send as 2, stores it and posts a failure event.
        LetterEngine.sendLetterMessage(this, bean.getTargetId(), bean.content, new OnRequestListener() {
            @Override
            public void loadDataSuccess(Object t) {
                if (t instanceof MessageLetterSendResponse) {
                    MessageLetterSendResponse resp = (MessageLetterSendResponse) t;
                    if (resp.isSuccess() && resp.data != null && resp.data.letter != null) {
                        try {
                            resp.data.updateLetter(bean);
                            MessageLetterSendEvent event = new MessageLetterSendEvent(true);
                            EventBus.getDefault().post(event);
                            return;
                        } catch (Throwable e) {
                        }
                    }
                }
                loadDataError(null);
            }

            @Override
            public void loadDataError(Throwable t) {
                // mark as send failed
                bean.state_send = 2;
                bean.insertOrUpdate();
                MessageLetterSendEvent event = new MessageLetterSendEvent(false);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Each controller call forwards directly to the matching private method of the enclosing
     * service.
     */
    class MessageBinder extends Binder implements IMessageController {

        @Override
        public void updateAllMessage() {
            getAllMessage();
        }

        @Override
        public void updateLetterMessage(String targetId) {
            getLetterMessage(targetId);
        }

        @Override
        public void removeLetterMessage(String targetId, double createAt) {
            deleteLetterMessage4Server(createAt, targetId);
        }

        @Override
        public void sendLetterMessage(MessageLetterBean bean) {
            sendLetter(bean);
        }

    }
}
