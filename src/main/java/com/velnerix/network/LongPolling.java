/*
 * Sends one signed POST through HttpURLConnection on a pooled worker and parses the JSON reply
 * into the given class with Gson. It reports the result to an OnRequestListener on that worker
 * thread. Only one request runs at a time. startConnection does nothing while the connection field
 * is set, and completion, failure or disconnect clears it. Each worker keeps the connection it was
 * started with. disconnectIfCurrent then clears the field only if it still holds that same
 * connection, so a stale worker cannot drop a newer one.
 */
package com.velnerix.network;

import com.google.gson.Gson;
import com.velnerix.manager.HttpManager;
import com.velnerix.util.LogTools;
import com.velnerix.util.UtilHttpSec;
import com.velnerix.util.Utility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LongPolling {
    private static final String TAG = "LongPolling";
    private HttpURLConnection connection;
    private Gson gson;
    /**
     * A cached pool creates threads on demand and reuses idle ones.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    public synchronized void startConnection(String url, OkParams params, final OnRequestListener listener,
                                final Class clazz) {
        LogTools.e(TAG, "startConnection()");
        // A call made while a request is in flight is silently ignored.
        if (connection == null) {
            try {
                // Relative paths are prefixed with the shared entry point.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    url = HttpManager.sEntryPoint + url;
                }
                // If opening fails, connection stays null. The worker then throws on its first
                // call, and that failure is reported through loadDataError.
                connection = (HttpURLConnection) new URL(url).openConnection();
                LogTools.e(TAG, "url -> " + url);
            } catch (Throwable t) {
                LogTools.e(TAG, t);
            }
            // The Thread is only used as a Runnable for the executor, so getName() reports this
            // object's name, not the pool thread's.
            Thread thread = new Thread() {
                // This is captured when the worker is built, so later completion code can tell
                // whether the field was replaced.
                private final HttpURLConnection mConn = connection;

                @Override
                public void run() {
                    LogTools.e(TAG, "Thread.Name -> " + getName());
                    try {
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection","Keep-Alive");
                        connection.setRequestProperty("Charset","UTF-8");
                        // Signing adds fields to the caller's params object before it is
                        // serialized as the form body.
                        String postData = UtilHttpSec.signParams(params).getStringParam(false);
                        LogTools.e(TAG, "postData -> " + postData);
                        OutputStream out = null;
                        BufferedWriter writer = null;
                        try {
                            // getOutputStream opens the connection itself, so the later connect()
                            // call has no effect.
                            out = connection.getOutputStream();
                            writer = new BufferedWriter(new OutputStreamWriter(out));
                            writer.write(postData);
                            writer.flush();
                        } catch (IOException e) {
                            LogTools.e(TAG, e);
                        } finally {
                            Utility.closeSafely(writer);
                            Utility.closeSafely(out);
                        }

                        connection.connect();
                        LogTools.e(TAG, "connection.connect()");

                        LogTools.e(TAG, "connect back ! ResponseCode ->" + connection.getResponseCode());
                        LogTools.e(TAG, "connect back ! ResponseMessage ->" + connection.getResponseMessage());

                        // getInputStream throws for error statuses, which sends the flow to the
                        // catch block.
                        String data = Utility.getStringFromInputStream(connection.getInputStream());
                        LogTools.e(TAG, "connect back ! data ->" + data);
                        // The slot is released before parsing, so a new startConnection can begin
                        // while this one finishes.
                        disconnectIfCurrent(mConn);

                        if (gson == null) {
                            gson = new Gson();
                        }
                        if (listener != null) {
                            // The listener runs on the pool thread, not the main thread.
                            listener.loadDataSuccess(gson.fromJson(data, clazz));
                        }
                    } catch (Throwable t) {
                        if (listener != null) {
                            listener.loadDataError(t);
                        }
                        LogTools.e(TAG, t);
                        disconnectIfCurrent(mConn);
                    }
                }
            };
            mExecutor.execute(thread);
        }
    }

    /**
     * Synchronized with startConnection, so the compare and the clear happen atomically.
     */
    private synchronized void disconnectIfCurrent(HttpURLConnection c) {
        if (c != null && connection == c) {
            disconnect();
        }
    }

    /**
     * Closing and nulling the field lets the next startConnection open a fresh connection.
     */
    public synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            LogTools.e(TAG, "connection.disconnect()");
        }
        LogTools.e(TAG, "disconnect()");
    }

}
