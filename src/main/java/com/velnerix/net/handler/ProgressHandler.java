/*
 * A Handler on the main looper turns UPDATE, START and FINISH messages into calls on abstract
 * hooks. It passes the UIProgressListener held at construction. Messages sent from any thread
 * therefore reach the hooks on the UI thread. When the listener has been garbage-collected, these
 * messages are dropped.
 */
package com.velnerix.net.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnerix.net.Model.Progress;
import com.velnerix.net.listener.UIProgressListener;

import java.lang.ref.WeakReference;

public abstract class ProgressHandler extends Handler {

    public static final int UPDATE = 1;
    public static final int START = 2;
    public static final int FINISH = 3;

    /**
     * A weak reference keeps queued messages from holding the listener alive.
     */
    private final WeakReference<UIProgressListener> mListenerWeakRef;

    //结合ui使用，如下载进度
    public ProgressHandler(UIProgressListener uiProgressListener) {
        super(Looper.getMainLooper());
        mListenerWeakRef = new WeakReference<>(uiProgressListener);
    }

    @Override
    public void handleMessage(Message msg) {
        UIProgressListener uiProgressListener = mListenerWeakRef.get();
        switch (msg.what) {
            case UPDATE:
                if (uiProgressListener != null) {
                    // UPDATE messages must carry a Progress in obj, or this cast throws.
                    progress(uiProgressListener, (Progress) msg.obj);
                }
                break;
            case START:
                if (mListenerWeakRef.get() != null) {
                    start(uiProgressListener);
                }
                break;
            case FINISH:
                if (mListenerWeakRef.get() != null) {
                    finish(uiProgressListener);
                }
                break;
            default:
                // Unknown message codes fall back to the base Handler.
                super.handleMessage(msg);
        }
    }


    public abstract void progress(UIProgressListener listener, Progress progress);

    public abstract void start(UIProgressListener listener);

    public abstract void finish(UIProgressListener listener);

}
