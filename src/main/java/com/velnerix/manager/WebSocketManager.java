/*
 * Keeps one shared WebSocket client per process and fans its events out to registered listeners.
 * Callers pair connect and disconnect calls, which a count tracks so that the socket closes only
 * when the last holder releases it. Each client gets its own ManagerListener. Close and error
 * events from the current client schedule a reconnect through the handler three seconds later, and
 * reconnect retries the same client or, if that throws, rebuilds it from the last URL.
 */
package com.velnerix.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnerix.util.LogTools;
import com.velnerix.websocket.MagicWebSocketClient;
import com.velnerix.websocket.MagicWebSocketConnectListener;
import com.velnerix.websocket.handshake.ServerHandshake;

import java.util.concurrent.ConcurrentHashMap;

public class WebSocketManager {

    private static WebSocketManager sInstance;
    private static final String TAG = "WebSocketManager";
    private static final boolean DEBUG = true;

    private MagicWebSocketClient client;
    /**
     * Used as a concurrent set: the value is always true, and putIfAbsent keeps one entry per
     * listener.
     */
    private ConcurrentHashMap<MagicWebSocketConnectListener, Object> listeners = new ConcurrentHashMap<>();

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized WebSocketManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebSocketManager();
        }
        return sInstance;
    }

    private WebSocketManager() {
    }

    public WebSocketManager addListener(MagicWebSocketConnectListener listener) {
        if (listener != null) {
            listeners.putIfAbsent(listener, true);
        }
        return this;
    }

    public WebSocketManager removeListener(MagicWebSocketConnectListener listener) {
        if (listener != null) {
            listeners.remove(listener, true);
        }
        return this;
    }

    /**
     * 连接webSocket
     *
     * @param isCreate 是否重新创建
     */
    synchronized public void connect(String url, boolean isCreate) {
        Log.e(TAG, "connect,force->" + isCreate + " ,connectCount->" + connectCount + " ,url->" + url);

        if (isCreate) {
            // Destroys any existing client first, so the null check below creates a new one and
            // resets the count to 1.
            disconnect(isCreate);
        }
        if (isConnected()) {
            ++connectCount;
            return;
        }
        if (client == null) {
            connectCount = 1;
            createClient(url);
        } else {
            ++connectCount;
        }

        // createClient leaves client null when the client could not be created
        if (client == null) {
            return;
        }
        client.connect();
        // Clears the flag so ManagerListener forwards this client's events again.
        isDisconnected = false;
    }

    public boolean isConnected() {
        return client == null ? false : client.isOpen();
    }

    /**
     * 断开连接
     *
     * @param isDestroy 是否摧毁
     */
    synchronized public void disconnect(boolean isDestroy) {
        Log.e(TAG, "disconnect,force->" + isDestroy + " ,connectCount->" + connectCount);
        if (client == null) {
            return;
        }
        // Destroy closes regardless of the count. The count still drops by one, and isDisconnected,
        // set when the client closes, makes ManagerListener ignore later close, error and message events.
        if (isDestroy || connectCount <= 1) {
            if (!client.isClosed()) {
                client.close();
            }
            client = null;
            isDisconnected = true;
        }
        // The count drops by one on every call that finds a client, whether or not the socket was
        // closed.
        --connectCount;
    }

    /**
     * Bound to the looper of the thread that constructs the singleton, so reconnects run on that
     * thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_RECONNECT:
                    ++errorCount;
                    // Calls reconnect(true), so the errorCount limit in reconnect(boolean) never
                    // blocks this path; errorCount only grows here and resets on open or message.
                    WebSocketManager.this.reconnect();
                    break;
                default:
                    break;
            }
        }
    };
    private String mUrl;

    private static final int CODE_RECONNECT = 101;
    /**
     * 是否断开连接
     */
    private boolean isDisconnected;
    /**
     * 错误连接次数
     */
    private int errorCount;
    /**
     * 正在重连
     */
    public static final int Code_Connecting_Reconnecting = 0;
    /**
     * 连接次数
     */
    private int connectCount;

    /**
     * 重连
     */
    public void reconnect() {
        reconnect(true);
    }

    /**
     * 重连
     *
     * @param isForce 是否强制重连
     */
    synchronized public void reconnect(boolean isForce) {
        if (DEBUG) {
            LogTools.e(TAG, "reconnet start...");
        }
        // Listeners hear onConnecting even when no connect attempt follows.
        for (MagicWebSocketConnectListener listener : listeners.keySet()) {
            listener.onConnecting(Code_Connecting_Reconnecting);
        }
        try {
            // Retries only a client that exists, is not closed and is not open.
            if (client != null && !client.isClosed() && !isConnected()) {
                if (isForce || errorCount < 3) {
                    client.connect();
                }
            }
        } catch (Throwable e) {
            if (DEBUG) LogTools.e(TAG, e);
            if (client != null) {
                // Detaches the failing client's listener before connect(mUrl, true) replaces it
                // with a fresh client. Example: with a count of 1, the destroy drops it to 0, then
                // the new client sets it to 1.
                client.setConnectListener(null);
            }
            connect(mUrl, true);
        }

        Log.e(TAG, "reconnect,errorCount->" + errorCount);
    }

    /**
     * 创建client
     *
     * @param url
     */
    synchronized private void createClient(String url) {
        // Stores the URL that reconnect uses later to rebuild the client.
        this.mUrl = url;
        Log.e(TAG, "createClient,url->" + url);
        try {
            client = new MagicWebSocketClient(url);
        } catch (Throwable e) {
        }

        if (client != null) {
            // Binds the listener to this client instance so that events from replaced clients can
            // be recognised.
            client.setConnectListener(new ManagerListener(client));
        }
    }

    /**
     * 监听器
     */
    class ManagerListener implements MagicWebSocketConnectListener {
        /**
         * The client this listener was created for, compared with the manager's current client to
         * filter stale events.
         */
        MagicWebSocketClient client;

        public ManagerListener(MagicWebSocketClient client) {
            this.client = client;
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            Log.e(TAG, hashCode() + "-onOpen,HttpStatus->" + serverHandshake.getHttpStatus());
            // A successful open resets the failure streak.
            errorCount = 0;
            for (MagicWebSocketConnectListener listener : listeners.keySet()) {
                listener.onOpen(serverHandshake);
            }
        }

        @Override
        public void onConnecting(int status) {
            //不用同步
        }

        @Override
        public void onMessage(String message) {
            Log.e(TAG, hashCode() + "-onMessage,message->" + message);

            // Drops messages from a client that has since been replaced or destroyed.
            if (client != WebSocketManager.this.client) {
                return;
            }
            if (isDisconnected) {
                return;
            }
            errorCount = 0;
            for (MagicWebSocketConnectListener listener : listeners.keySet()) {
                listener.onMessage(message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.e(TAG, hashCode() + "-onClose,code->" + code + " ,reason->" + reason);
            if (client != WebSocketManager.this.client) {
                return;
            }
            if (isDisconnected) {
                return;
            }

            // Removing the pending message first means close and error events that arrive within
            // three seconds lead to one reconnect, not several.
            handler.removeMessages(CODE_RECONNECT);
            handler.sendEmptyMessageDelayed(CODE_RECONNECT, 3000);

            for (MagicWebSocketConnectListener listener : listeners.keySet()) {
                listener.onClose(code, reason, remote);
            }
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, hashCode() + "-onError", ex);
            if (client != WebSocketManager.this.client) {
                return;
            }
            if (isDisconnected) {
                return;
            }

            // Same debounce as in onClose, so an error followed by a close schedules only one
            // reconnect.
            handler.removeMessages(CODE_RECONNECT);
            handler.sendEmptyMessageDelayed(CODE_RECONNECT, 3000);

            for (MagicWebSocketConnectListener listener : listeners.keySet()) {
                listener.onError(ex);
            }
        }

    }
}
