/*
 * A lazily created singleton wraps one OkHttpClient. It builds GET, POST or PUT requests from
 * OkParams, runs them asynchronously and posts results to the main thread through a Handler.
 * requestNetwork decodes the possibly gzipped body into a BaseResponse subtype, and triggers
 * relogin when the response says login is needed. requestDownload streams the body into a file.
 * getSync and getBitmapAsyn block the calling thread. Every async request asks the server to close
 * the connection, and the client does not retry on connection failure.
 */
package com.velnerix.network;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.BaseResponse;
import com.velnerix.util.CloseUtil;
import com.velnerix.util.LogTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class OkHttp {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile OkHttp mInstance;
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;
    private Gson mGson;
    private static final String TAG = OkHttp.class.getSimpleName();


    private OkHttp() {
        mHandler = new Handler(Looper.getMainLooper());
        mGson = new Gson();
        // Timeouts are 20s to connect and 10s for each read and write. Retries on connection
        // failure are turned off.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }


    public static OkHttp getInstance() {
        if (mInstance == null) {
            synchronized (OkHttp.class) {
                if (mInstance == null) {
                    mInstance = new OkHttp();
                }
            }
        }
        return mInstance;
    }

    /**
     * 请求HTTP接口，返回Json字符串所表示的对象，可以用 T继承BASERESPONSE 解决是否需要
     * 登陆问题
     *
     * @param method
     * @param url
     * @param params
     * @param listener
     * @param clazz
     * @param <T>
     */
    public <T extends BaseResponse> void requestNetwork(String method, String url, OkParams params,
                                                        OnRequestListener<T> listener, Class<T> clazz) {
        try {
            // getRequest returns null on any error. newCall then throws, which is logged and
            // reported to the listener.
            Request request = getRequest(url, params, method);
            mOkHttpClient.newCall(request).enqueue(new OkCallBack<>(listener, clazz));
        } catch (Throwable t) {
            // The failure is posted to the listener on the main thread, just like a network
            // failure.
            new OkCallBack<T>(listener, clazz).notifyFailure(t);
        }
    }

    /**
     * 下载文件
     *
     * @param url
     * @param params
     * @param listener
     */
    public <T> void requestDownload(String method, String url, OkParams params, final OnDownloadListener listener,
                                    String destFileDir, String fileName) {
        try {
            Request request = getRequest(url, params, method);
            mOkHttpClient.newCall(request).enqueue(new DownloadCallback(destFileDir, fileName, listener));
        } catch (Throwable t) {
            // Any setup failure, including a null request, is reported as onfailure. The throwable
            // is only logged.
            new DownloadCallback(destFileDir, fileName, listener).sendFailure();
            LogTools.e(TAG, t);
        }
    }

    /**
     * 获取request
     *
     * @param url 请求地址
     * @return
     */
    private Request getRequest(String url, OkParams params, String method) {
        // The method string chooses the request shape. "get" with params a=1 and url "/x" gives
        // "/x?a=1". "post" sends a form body, and the "*_json" variants send JSON. With null
        // params or an unknown method, no body is set, so the builder's default GET is used.
        Request request = null;
        try {
            Request.Builder builder = new Request.Builder();
            // Setting Accept-Encoding by hand turns off OkHttp's transparent gzip decoding, which
            // is why OkCallBack unzips the body itself.
            builder.addHeader("Accept-Encoding", "gzip");
            builder.addHeader("Connection", "close");           //不使用Keep-Alive

            String requestUrl = url;
            if (params != null) {
                String requestString = params.getStringParam(false);
                // A null method throws here, and the catch below then makes this method return
                // null.
                switch (method) {
                    case "post_json": {
                        builder.post(params.getJsonRequestBody());
                        LogTools.e(TAG, method + "-params\u2014J->" + requestString);
                        break;
                    }
                    case "put_json": {
                        builder.put(params.getJsonRequestBody());
                        LogTools.e(TAG, method + "-params\u2014J->" + requestString);
                        break;
                    }
                    case "get_json":
                    case "get": {
                        // "?" is appended unconditionally, so the url is expected to carry no
                        // query already.
                        requestUrl = requestUrl + "?" + requestString;
                        break;
                    }
                    case "post": {
                        builder.post(params.getRequestBody());
                        LogTools.e(TAG, method + "-params->" + requestString);
                        break;
                    }
                    default:
                        break;
                }
            }
            builder.url(requestUrl);
            LogTools.e(TAG, method + "-url->" + requestUrl);
            request = builder.build();
        } catch (Throwable t) {
        }
        return request;
    }

    /**
     * 同步的Get请求
     *
     * @param url
     * @return
     */
    public InputStream getSync(String url) throws IOException {
        // Blocks the caller and returns the body stream whatever the status. The caller must close
        // it.
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();
        Call call = mOkHttpClient.newCall(request);
        Response execute = call.execute();
        return execute.body().byteStream();
    }

    /**
     * Get请求获取bitmap,内部实现调用了{@link #getSync(String)}
     *
     * @param url
     * @return
     */
    public Bitmap getBitmapAsyn(String url) {
        // Runs on the calling thread. Returns null on any error or when the data does not decode
        // as an image.
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = getSync(url);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Throwable t) {
            LogTools.e(TAG, t);
        } finally {
            CloseUtil.close(is);
        }
        return bitmap;
    }


    /**
     * 通用回调方法
     *
     * @param <T>
     */
    private final class OkCallBack<T extends BaseResponse> implements Callback {
        private OnRequestListener<T> listener;
        private Class<T> clazz;

        /**
         * Holds the typed listener and target class for one request.
         */
        public OkCallBack(OnRequestListener<T> listener, Class<T> clazz) {
            this.listener = listener;
            this.clazz = clazz;
        }

        @Override
        public void onFailure(final Call call, final IOException e) {
            notifyFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Runs on an OkHttp worker thread. Every outcome reaches the listener through the
            // main-thread Handler.
            if (response != null) {
                try {
                    String responseStr;
                    ResponseBody body = response.body();
                    // The body is decompressed here because of the manual Accept-Encoding header
                    // in getRequest.
                    String encoding = response.header("Content-Encoding");                          //解gzip压缩
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        responseStr = getGZIPString(body);
                    } else {
                        responseStr = body.string();
                    }

                    //1-error
                    HttpUrl url = call.request().url();
                    // A non-2xx reply is still parsed as T when its body is a JSON object.
                    // Otherwise it fails with the code and message, for example "500 Internal
                    // Server Error" for an HTML error page.
                    if (!response.isSuccessful()) {
                        int responseCode = response.code();
                        String responseMsg = response.message();
                        LogTools.e(TAG, url + "\nError, Code->" + responseCode + ", Msg->" + responseMsg);

                        try {
                            JSONObject respObject = new JSONObject(responseStr);
                        } catch (Throwable t) {                             // Response do not contain valid data, should not parse !
                            notifyFailure(new NetworkErrorException(responseCode + " " + responseMsg));
                            return;
                        }
                    }

                    LogTools.e(TAG, url + "\nEncoding->" + encoding + "\nResponse->" + responseStr);

                    //2-handle need login
                    final T t = mGson.fromJson(responseStr, clazz);
                    if (t.isNeedLogin()) {
                        // relogin runs on this worker thread before the failure is posted.
                        VelnerixApp.relogin();
                        notifyFailure(new IOException("need login"));
                    } else {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.loadDataSuccess(t);
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    notifyFailure(t);
                }
            } else {
                notifyFailure(new IOException("EMPTY RESPONSE !"));
            }
        }
        @NonNull
        private String getGZIPString(ResponseBody body) throws IOException {
            // readLine strips line terminators, so a multi-line body is joined without newlines.
            // Bytes are decoded with the default charset.
            GZIPInputStream gis = new GZIPInputStream(body.byteStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(gis));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        }


        /**
         * With no listener, the error is only logged.
         */
        private void notifyFailure(final Throwable t) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadDataError(t);
                    }
                });
            }
            LogTools.e(TAG, t);
        }
    }

    /**
     * 文件下载回调
     */
    public class DownloadCallback implements Callback {

        /**
         * The listener is called without a null check, so it must be non-null.
         */
        private OnDownloadListener listener;
        private String destFileDir;
        private String fileName;

        public DownloadCallback(String destFileDir, String fileName, OnDownloadListener callback) {
            this.destFileDir = destFileDir;
            this.listener = callback;
            this.fileName = fileName;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Posted so that onfailure runs on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onfailure();
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            try {
                // The result of mkdirs is not checked. A failure there shows up when the output
                // stream is opened.
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, fileName);
                file.setWritable(true);
                is = response.body().byteStream();
                // A non-2xx reply is rejected before the file is opened for writing, so an
                // existing file at that path is left untouched.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                fos = new FileOutputStream(file);
                // Copies in 2048-byte chunks until end of stream.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                //下载成功，回调下载的文件
                sendSuccess(file);
            } catch (final IOException e) {
                // Only IOException is caught here. Other exceptions propagate after the finally
                // block closes the streams.
                sendFailure();                //失败报onfailure
            } finally {
                // Both streams are closed whether the copy succeeded or failed.
                CloseUtil.close(is);
                CloseUtil.close(fos);
            }
        }

        private void sendSuccess(final File file) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(file);
                }
            });
        }

        private void sendFailure() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onfailure();
                }
            });
        }

    }

}
