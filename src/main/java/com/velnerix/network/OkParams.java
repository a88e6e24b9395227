/*
 * Collects a request's fields and turns them into a URL-encoded query string, a form or multipart
 * body, or a JSON object. String fields and files are kept in separate maps, both in insertion
 * order. Putting an existing key again replaces its value but keeps its position. A multipart body
 * is wrapped to report upload progress if a listener was set before getRequestBody is called.
 */
package com.velnerix.network;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Request parameters: string fields in insertion order, plus the files to upload. A null value is
 * not put.
 */
public class OkParams {

    /**
     * remainingBytes is totalBytes minus the bytes written so far, and done is true once they are
     * equal.
     */
    public interface UploadProgressListener {
        void onProgress(long totalBytes, long remainingBytes, boolean done);
    }

    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, File> mFiles = new LinkedHashMap<>();
    private UploadProgressListener mUploadProgressListener;

    public OkParams() {
    }

    public OkParams(String key, String value) {
        put(key, value);
    }

    public void put(String key, String value) {
        // A null key or value is ignored, so callers can pass optional values without checking
        // them.
        if (key != null && value != null) {
            mParams.put(key, value);
        }
    }

    public void put(String key, File file) throws FileNotFoundException {
        // A missing file or a directory fails here, not later while the body is being written.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        mFiles.put(key, file);
    }

    /**
     * True when key holds a non-empty value.
     */
    public boolean containsKey(String key) {
        String value = mParams.get(key);
        return value != null && !value.isEmpty();
    }

    public boolean isEmpty() {
        return mParams.isEmpty() && mFiles.isEmpty();
    }

    /**
     * Called while a multipart body is written, on the request's thread.
     */
    public void setMUploadProgressListener(UploadProgressListener listener) {
        mUploadProgressListener = listener;
    }

    /**
     * The string fields as URL-encoded "k=v&k2=v2", sorted by key when sort is true. Files are not
     * included.
     */
    public String getStringParam(boolean sort) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by natural string order, so {b=1, a=x y} with sort gives
        // "a=x%20y&b=1"; without sort the put order is kept.
        for (Map.Entry<String, String> e : (sort ? new TreeMap<>(mParams) : mParams).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * A form body, or a multipart one when a file was put.
     */
    public RequestBody getRequestBody() {
        // Files decide the body type: with none, the fields are sent as an
        // application/x-www-form-urlencoded form.
        if (mFiles.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            multipart.addFormDataPart(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, File> e : mFiles.entrySet()) {
            // The type is guessed from the file name's extension, with application/octet-stream
            // used when it is unknown.
            String type = URLConnection.guessContentTypeFromName(e.getValue().getName());
            multipart.addFormDataPart(e.getKey(), e.getValue().getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), e.getValue()));
        }
        RequestBody body = multipart.build();
        // Only multipart bodies get progress reports; form bodies never do.
        return mUploadProgressListener == null ? body : new ProgressRequestBody(body, mUploadProgressListener);
    }

    /**
     * The string fields as one flat JSON object.
     */
    public RequestBody getJsonRequestBody() {
        // Files are left out, and the result is a flat object of strings in insertion order.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(mParams));
    }

    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody mBody;
        private final UploadProgressListener mListener;

        ProgressRequestBody(RequestBody body, UploadProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Each write through the counting sink reports progress: with a total of 1000 written
            // as 600 then 400, the listener gets (1000, 400, false) and then (1000, 0, true).
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long mWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    mListener.onProgress(total, total - mWritten, mWritten == total);
                }
            });
            // mBody writes into the buffer, and ForwardingSink.write runs as the buffer passes
            // bytes on to sink.
            mBody.writeTo(counting);
            // Without this flush, bytes still held in the wrapping buffer would never reach sink,
            // and the body would be short with the last progress report unsent.
            counting.flush();
        }
    }
}
