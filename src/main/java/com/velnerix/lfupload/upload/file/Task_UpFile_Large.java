/*
 * Uploads one local file to a server in parts of up to 1 MiB. _run_UpBegin posts the file's
 * metadata and stores the returned file id. _run_UpContent splits the file into parts and runs up
 * to three Thread_uppart workers, each sending one part as a hand-written HTTP PUT over its own
 * socket. A polling loop on the calling thread watches the workers, closes stalled sockets,
 * requeues failed parts within retry limits and reports progress. _run_UpEnd succeeds only if some
 * part's response marked the file complete, so the three steps depend on running in that order.
 */
package com.velnerix.lfupload.upload.file;

import android.net.Uri;
import android.util.Log;

import com.velnerix.lfupload.VideoFilesManager;
import com.velnerix.lfupload.upload.Task_UpFile;
import com.velnerix.network.OkParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Keeps its cross-step state in mStrLarge_FileId and mStatLarge_FileUploaded, alongside the
 * inherited abort flag, error fields and mObj_UpRet that the workers and the polling loop both
 * touch.
 */
public class Task_UpFile_Large extends Task_UpFile {

    public static final String TAG = "Large";

    private static Random mObj_Random = new Random();

    /**
     * 4 << 10 = 4096 bytes is the size of each worker's buffer, used for socket writes and for
     * reading the response.
     */
    public static final long LSIZE_IOBUFf = 4 << 10;
    /**
     * 1 << 20 = 1048576 bytes per part, so a 2621440-byte file becomes parts of 1048576, 1048576
     * and 524288 bytes.
     */
    public static final long LSIZE_UPSPLIT = 1 << 20;
    /**
     * Both the polling sleep and the shortest gap between two progress callbacks.
     */
    public static final long MSEC_SLEEP_WAIT = 800;
    /**
     * A worker that has not finished connecting and sending its header within 30000 ms of launch
     * has its socket closed by the polling loop.
     */
    public static final long TOMS_UPFILE_PREP = 30 * 1000;
    /**
     * The longest time the part body may go without any byte count change before the socket is
     * closed.
     */
    public static final long TOMS_UPFILE_SEND = 30 * 1000;
    /**
     * Counted from the moment the last body byte was written, while the worker waits for the
     * server's response.
     */
    public static final long TOMS_UPFILE_RECV = 60 * 1000;
    public static final int NUM_THEADS = 3;
    /**
     * A failed part is requeued while its mRetry is at most 5, so it gets at most 7 attempts
     * (mRetry 0 to 6), and the 7th failure aborts the upload.
     */
    public static final int NUM_RETRY_PART = 5;
    /**
     * The file-wide counter is checked first: 51 requeues are allowed, and the 52nd failed attempt
     * aborts.
     */
    public static final int NUM_RETRY_FILE = 50;
    

    /**
     * Empty until _run_UpBegin gets an id, then used in every PUT path and in log prefixes.
     */
    protected String mStrLarge_FileId = "";
    /**
     * Set only by the polling loop, from a finished worker whose response had complete true;
     * _run_UpEnd returns it.
     */
    protected boolean mStatLarge_FileUploaded = false;

    protected final String mArg_filename;
    protected final long mArg_size;
    protected final String mArg_ext;
    protected final File mArg_FileUp;

    /**
     * Reads the name and length once; the fields are final, so later changes to the file are not
     * seen.
     */
    public Task_UpFile_Large(String strUrlPref, String type, String target_id, String ext, File fileUpload, CB_Upload cb_upload) {
        super(strUrlPref, type, target_id, cb_upload);

        mArg_FileUp = fileUpload;
        String filename = "";
        long size = 0;
        // If reading the attributes throws, the name stays "" and the size 0, and a size of 0
        // makes _run_UpContent build no parts.
        try { filename=mArg_FileUp.getName(); size=mArg_FileUp.length(); } catch (Exception e) { Log.e(TAG, "get file attributes: name="+filename+", length="+size, e); }
        mArg_filename = filename;
        mArg_size = size;
        mArg_ext = ext;
    }

    /**
     * Success needs three things: a non-null POST result, status 0 with a data object, and a
     * non-empty data.file_id. Every failure path leaves the error code
     * ERRC_FMAN_UPLARGE_REQKEY_RESP, and a nonzero status also keeps the server's errmsg in
     * mStat_ErrStr.
     */
    @Override
    protected boolean _run_UpBegin() {
        boolean flag_ok = false;
        JSONObject retJson = null;
        final String strLogPref = "upload large file begin(id="+mArg_TargetId+", type="+mArg_type+", name="+mArg_filename+", size="+mArg_size+")";
        try {
            OkParams fields = new OkParams();
            fields.put("ut", VideoFilesManager.getInstance().ut);
            fields.put("type", mArg_type);
            fields.put("target_id", mArg_TargetId);
            fields.put("size", ""+mArg_size);
            fields.put("ext", mArg_ext);
            retJson = http_post(mArg_UrlPref, "/upload/upload-large-file", fields);
        } catch (Exception e) { Log.e(TAG, strLogPref+" request", e); }
        // http_post returned null, or the request threw and retJson stayed null.
        if (retJson == null) { mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_REQKEY_RESP; }
        else {
            try {
                final int status = retJson.optInt("status", -1);
                final int time = retJson.optInt("time", -1);
                final String errmsg = retJson.optString("errmsg", "");
                final JSONObject data = retJson.optJSONObject("data");
                if (status == 0 && data != null) {
                    mStrLarge_FileId = data.optString("file_id", "");
                    if (VideoFilesManager.logNet) { Log.i(TAG, strLogPref+" got: file_id="+mStrLarge_FileId+", time="+time); }
                } else { mStat_ErrStr=errmsg; Log.e(TAG, strLogPref+" failed: status="+status+", time="+time+", errmsg="+errmsg); }
            } catch (Exception e) { mStrLarge_FileId = ""; Log.e(TAG, strLogPref+" parse", e); }
            if (mStrLarge_FileId.isEmpty()) { mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_REQKEY_RESP; }
            flag_ok = !mStrLarge_FileId.isEmpty();
        }
        return flag_ok;
    }

    /**
     * One byte range [mPos, mPos+mLen) of the file, with its index in the split order. A failed
     * part is requeued as the same object, so mRetry keeps counting across attempts.
     */
    class UploadPart {
        private final int mIdx;
        private final long mPos;
        private final long mLen;
        private int mRetry;
        public UploadPart(int idx, long pos, long len) {
            mIdx = idx;
            mPos = pos;
            mLen = len;
            mRetry = 0;
        }

        @Override
        public String toString() {
            return "UploadPart(file_id="+mStrLarge_FileId+", idx="+mIdx+", range="+util_range2str(mPos, mLen)+")";
        }
    }

    @Override
    protected boolean _run_UpContent() {
        final String strLogPref = "upload large file content(id="+mArg_TargetId+", type="+mArg_type+", file_id="+mStrLarge_FileId+")";
        List<UploadPart> list_prepupload = new ArrayList<UploadPart>();
        List<Thread_uppart> list_upthread = new ArrayList<Thread_uppart>();
        try {
            long off_part = 0;
            // Each part takes the smaller of LSIZE_UPSPLIT and the bytes left, so only the last
            // part can be short. idx equals the part's position at creation.
            while (off_part < mArg_size) {
                long len_part = mArg_size - off_part;
                len_part = (len_part > LSIZE_UPSPLIT) ? LSIZE_UPSPLIT : len_part;
                list_prepupload.add(new UploadPart(list_prepupload.size(), off_part, len_part));
                off_part += len_part;
            }
            int cnt_fileretry = 0;
            final long tm_start = System.currentTimeMillis();
            long stat_tm_lastloop = tm_start;
            // Counters for speed and progress: stat_uploaded holds the bytes of confirmed parts,
            // stat_abort the bytes sent by failed attempts, and stat_uploading the bytes sent so
            // far by live workers, rebuilt on each pass.
            long stat_size_lastloop = 0;
            long stat_uploading = 0;
            long stat_uploaded = 0;
            long stat_abort = 0;
            // start threads to upload, wait for results from each thread
            while ( !mFlag_Abort && (!list_prepupload.isEmpty() || !list_upthread.isEmpty())) {
                final long tm_loop = System.currentTimeMillis();
                // status and clean room
                stat_uploading = 0;
                // Walks backwards so removing a finished worker does not skip the next one.
                for (int ii=list_upthread.size()-1; ii>=0; ii-- ) {
                    Thread_uppart thread = list_upthread.get(ii);
                    if (! thread.mStat_term) {
                        stat_uploading += thread.mStat_PartSent;
                        // Any new bytes since the last pass restart that worker's stall clock.
                        if (thread.mStat_PartSent != thread.mStat_LastSent) { thread.mStat_LastSent = thread.mStat_PartSent; thread.mStat_LastTime = tm_loop; }
                        else if (thread.mStep_file) {
                            final long tm_less = tm_loop - thread.mTime_fileend;
                            if (tm_less > TOMS_UPFILE_RECV) { // timeout on receive
                                Log.e(TAG, thread.mUploadPart.toString()+" timeout recv(tm="+tm_less+"), FORCE disconnect!!"); thread.mHttpPut.disconnect();
                            }
                        } else if (thread.mStep_head) {
                            final long tm_less = tm_loop - thread.mStat_LastTime;
                            if (tm_less > TOMS_UPFILE_SEND) { // timeout on file
                                Log.e(TAG, thread.mUploadPart.toString()+" timeout file(tm="+tm_less+", pos/len="+thread.mStat_PartSent+"/"+thread.mUploadPart.mLen+"), FORCE disconnect!!"); thread.mHttpPut.disconnect();
                            }
                        } else {
                            final long tm_less = tm_loop - thread.mTime_allbegin;
                            if (tm_less > TOMS_UPFILE_PREP) { // timeout on connect/header
                                Log.e(TAG, thread.mUploadPart.toString()+" timeout conn/head(tm="+tm_less+"), FORCE disconnect!!"); thread.mHttpPut.disconnect();
                            }
                        }
                    } else {
                        // A terminated worker is removed, and its result decides the accounting
                        // below; it is never restarted.
                        list_upthread.remove(thread);
                        final String strLogPart = "large file(target_id="+mArg_TargetId+", file_id="+mStrLarge_FileId+", size="+mArg_size+")";
                        if (VideoFilesManager.logNet) { Log.i(TAG, strLogPart+" idx="+thread.mUploadPart.mIdx+" thread finished(uploaded="+thread.mStat_PartUpload+")"); }
                        if (thread.mStat_PartUpload) {
                            stat_uploaded += thread.mUploadPart.mLen;
                            // Only the response flagged complete sets the file as done; the other
                            // parts still count toward stat_uploaded.
                            if ( thread.mStat_FileUpload ) {
                                mStatLarge_FileUploaded = true;
                                Log.i(TAG, "large file(target_id="+mArg_TargetId+", file_id="+mStrLarge_FileId+", size="+mArg_size+") upload finished.");
                            }
                        } else {
                            // Bytes sent by a failed attempt still count toward speed, but not
                            // toward the progress figure passed to the callback.
                            stat_abort += thread.mStat_PartSent;
                            if (cnt_fileretry > NUM_RETRY_FILE) {
                                mFlag_Abort = true;
                                mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_FILERETRY_EXC;
                                Log.e(TAG, strLogPart+" file retry exceed maxium("+cnt_fileretry+")! ABORT file upload.");
                            } else if (thread.mUploadPart.mRetry > NUM_RETRY_PART) {
                                mFlag_Abort = true;
                                mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_PARTRETRY_EXC;
                                Log.e(TAG, strLogPart+" part retry exceed maxium("+thread.mUploadPart.mRetry+")! ABORT file upload.");
                            } else {
                                thread.mUploadPart.mRetry ++;
                                cnt_fileretry ++;
                                // Appended at the tail, so parts still waiting are tried before
                                // the retry.
                                list_prepupload.add(thread.mUploadPart); // retry for part
                            }
                        }
                    }
                }
                // Skips launching any new part; the cleanup after the loop closes the remaining
                // sockets.
                if (mFlag_Abort) { break; }
                // speed compute and progress callback
                if (mArg_CbUpload != null) {
                    // Example: 1800000 bytes counted at the previous callback, 2397152 now, 1500
                    // ms apart, gives speed_last = 597152 * 1000 / 1500 = 398101 bytes per second.
                    // duration_created is at least duration_last, which is at least 800 here, so
                    // neither division is by zero.
                    final long duration_last = tm_loop - stat_tm_lastloop;
                    final long stat_size_upload = stat_uploaded + stat_abort + stat_uploading;
                    if (duration_last >= MSEC_SLEEP_WAIT) {
                        final long speed_last = (stat_size_upload - stat_size_lastloop) * 1000 / duration_last;
                        final long duration_created = tm_loop - tm_start;
                        final long speed_created = stat_size_upload * 1000 / duration_created;
                        mArg_CbUpload.onStep_inprogess(true, stat_uploaded+stat_uploading, mArg_size, speed_last, speed_created);
                        stat_tm_lastloop = tm_loop;
                        stat_size_lastloop = stat_size_upload;
                    }
                }
                // wait for availble thread
                if (list_upthread.size() >= NUM_THEADS) {
                    if (VideoFilesManager.logNet) { Log.d(TAG, "upload thread num="+list_upthread.size()+" reach maxium, wait ..."); }
                    if (! mFlag_Abort) { _util_sleep(MSEC_SLEEP_WAIT); }
                } else {
                    // launch thread to upload part
                    UploadPart part = list_prepupload.isEmpty() ? null : list_prepupload.remove(0);
                    // Nothing is queued but workers are still running. The sleep is skipped once
                    // the file is done, so the loop can end sooner.
                    if (part == null) {
                        if (!mFlag_Abort && !mStatLarge_FileUploaded) {
                            if (VideoFilesManager.logNet) { Log.d(TAG, "no upload part left, wait ..."); }
                            _util_sleep(MSEC_SLEEP_WAIT);
                        }

                    } else {
                        if (VideoFilesManager.logNet) { Log.i(TAG, "launch new thread to upload part: "+ part); }
                        // Checked before every launch; a non-null message aborts the whole upload
                        // with that text as mStat_ErrStr.
                        final String strErr_env = VideoFilesManager.checkEnv_FileUpload();
                        if (strErr_env == null) {
                            boolean flag_success = false;
                            // If creating or starting the thread throws, the part goes back to the
                            // queue without counting a retry.
                            try { Thread_uppart thread_new = new Thread_uppart(part, tm_loop); thread_new.start(); list_upthread.add(thread_new); flag_success = true; }
                            catch (Exception ee) { }
                            if (! flag_success) { list_prepupload.add(part); }
                        } else {
                            mFlag_Abort = true;
                            mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_ENV_ERR;
                            mStat_ErrStr = strErr_env;
                            Log.e(TAG, "abort file upload: "+mStat_ErrStr);
                        }
                    }
                }
            }
            // After an abort, each remaining worker's socket is closed and the worker dropped from
            // the list; the threads are not joined.
            while (mFlag_Abort && !list_upthread.isEmpty() ) {
                try {
                    Thread_uppart thread = list_upthread.remove(0);
                    Log.e(TAG, "abort " + thread.mUploadPart.toString() + " upload, FORCE disconnect!!"); thread.mHttpPut.disconnect();
                } catch (Exception ee) {}
            }
        } catch (Exception e) { mObj_UpRet = null; Log.e(TAG, strLogPref, e); }
        // In this document mObj_UpRet is set only by a worker whose response had complete true, so
        // success also needs that response and no abort.
        return (mObj_UpRet == null) ? false : (! mFlag_Abort);
    }

    @Override
    protected boolean _run_UpEnd() {
        // Fails with ERRC_FMAN_UPLARGE_NOFINISH unless a part reported the file complete.
        if (! mStatLarge_FileUploaded) { mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPLARGE_NOFINISH; }
        return mStatLarge_FileUploaded;
    }

    /**
     * One attempt at one part, run on its own thread. The polling loop reads its step flags, byte
     * count and times to pick a timeout, and reads mStat_term to learn it has ended.
     */
    protected class Thread_uppart extends Thread {

        protected boolean mStat_init = false;
        /**
         * Written last in run. Being volatile, a poller that sees true also sees the result fields
         * written before it.
         */
        protected volatile boolean mStat_term = false;

        /**
         * Reset to 0 and raised by sendFile after each chunk; the poller sums it into progress.
         */
        protected volatile long mStat_PartSent = 0;
        /**
         * Read and written only by the polling loop, to detect whether mStat_PartSent moved since
         * the previous pass.
         */
        protected long mStat_LastSent = 0;
        protected volatile long mStat_LastTime;

        /**
         * Set in order by _run_impl, and each step flag becomes true only if the step before it
         * succeeded.
         */
        protected boolean mStep_prep = false;
        protected boolean mStep_conn = false;
        protected volatile boolean mStep_head = false;
        protected volatile boolean mStep_file = false;
        protected boolean mStep_recv = false;

        protected boolean mStat_PartSended = false;
        protected boolean mStat_PartUpload = false;
        protected boolean mStat_FileUpload = false;

        protected final UploadPart mUploadPart;
        protected final HttpPut_file mHttpPut;

        protected final String mStrLogPref;

        /**
         * Set to the launch time from the polling loop; it drives the connect and header timeout.
         */
        protected long mTime_allbegin = 0;
        protected long mTime_filebegin = 0;
        /**
         * Set when the body is fully written; it drives the receive timeout.
         */
        protected long mTime_fileend = 0;

        /**
         * Runs on the polling thread and only builds the HTTP helper; no network work happens
         * until start.
         */
        Thread_uppart(UploadPart up, long tmStart) {
            mUploadPart = up;
            mStat_LastTime = tmStart;
            mStrLogPref = "upload file part(file_id="+mStrLarge_FileId+", idx="+mUploadPart.mIdx+", range="+util_range2str(mUploadPart.mPos, mUploadPart.mLen)+")";
            mHttpPut = new HttpPut_file(mStrLogPref);

            mTime_allbegin = tmStart;
        }

        @Override
        public void run() {
            final long tid = Thread.currentThread().getId();
            mStat_init = true;
            Log.i(TAG, mStrLogPref + " thread("+tid+") start ...");
            _run_impl();
            Log.i(TAG, mStrLogPref + " thread("+tid+") end("+ mStat_PartUpload+").");
            // Must stay the last statement, so the poller never treats a still-running worker as
            // finished.
            mStat_term = true;
        }

        /**
         * Runs connect, header, body and response in sequence, stopping at the first step that
         * fails. The finally block closes the socket on every path, including after a forced close
         * by the poller.
         */
        protected void _run_impl() {
            int stat_code = -1;
            JSONObject retJson = null;
            try {

                mStep_prep = true;
                mStep_conn = mHttpPut.connect(); if (!mStep_conn) { Log.e(TAG, mStrLogPref + " connect server fail!"); }
                if (mStep_conn) { mStep_head = mHttpPut.sendHead(); if (!mStep_head) { Log.e(TAG, mStrLogPref + " send http header fail!"); } }
                if (mStep_head) { mStep_file = mHttpPut.sendFile(); if (!mStep_file) { Log.e(TAG, mStrLogPref + " send http file fail!"); } }
                // Only status code 200, which recvResp also uses to mean a JSON body was found,
                // counts as a received response.
                if (mStep_file) { stat_code = mHttpPut.recvResp(); mStep_recv = (stat_code == 200) ? true : false; if (!mStep_recv) { Log.e(TAG, mStrLogPref + " recv http response fail!"); } }
                if (mStep_recv) { retJson = mHttpPut.mObj_JsonRet; }
            } catch (Exception e) { Log.e(TAG, mStrLogPref+" http execute", e); }
            finally { mHttpPut.disconnect(); }

            // Marks the part uploaded only for status 0 with a data object, and the whole file
            // done only when data.complete is true. That response is stored in the shared
            // mObj_UpRet.
            if (stat_code == 200 && retJson != null) {
                try {
                    final int status = retJson.optInt("status", -1);
                    final int time = retJson.optInt("time", -1);
                    final String errmsg = retJson.optString("errmsg", "");
                    final JSONObject data = retJson.optJSONObject("data");
                    if (status == 0 && data != null) {
                        mStat_PartUpload = true;
                        boolean complete = data.optBoolean("complete", false);
                        if (complete) { mStat_FileUpload = true; mObj_UpRet = retJson; }
                        if (VideoFilesManager.logNet) { Log.i(TAG, mStrLogPref+" upload success"+(!complete ? "" : "(LastPart)")+": time="+time); }
                    } else { mStat_PartUpload=false; Log.e(TAG, mStrLogPref+" failed: status="+status+", time="+time+", errmsg="+errmsg); }
                } catch (Exception e) { Log.e(TAG, mStrLogPref+" response parse", e); }
            }

        }
        
        /**
         * A minimal HTTP/1.1 client over a raw or TLS socket. It sends Connection: Close so the
         * response can be read until end of stream.
         */
        class HttpPut_file {

            public static final String TAG = "HttpPut_file";

            /**
             * The status line must end in the literal reason "OK". "HTTP/1.1 200 OK" yields 200,
             * while a line with another reason phrase does not match and leaves the code at -1.
             */
            protected final Pattern HTTP_RESP_HTTP = Pattern.compile( "HTTP/(\\d+\\.\\d+) (\\d+) OK" );
            /**
             * Takes the value up to the first whitespace, and recvResp accepts it only if it
             * equals exactly application/json.
             */
            protected final Pattern HTTP_RESP_CTYPE = Pattern.compile( "Content-Type: (\\S+)" );
            protected final Pattern HTTP_RESP_CLENG = Pattern.compile( "Content-Length: (\\d+)" );

            protected static final String HTTP_LE = "\r\n";
            protected static final String HTTP_APPJSON = "application/json";

            /**
             * Shared by sendFile and recvResp, which run one after the other on the same worker
             * thread.
             */
            protected byte[] ioBuff = new byte[(int) LSIZE_IOBUFf];
            
            /**
             * Volatile because disconnect may run on the polling thread while the worker uses the
             * socket.
             */
            protected volatile Socket mSocket = null;
            protected volatile boolean mClosed = false;
            protected String mStr_SrvHost = null;
            /**
             * Only a starting value; connect replaces it with the URL's port or the scheme
             * default.
             */
            protected int mInt_SrvPort = 80;
            /**
             * Filled by recvResp and read by _run_impl after a 200.
             */
            protected JSONObject mObj_JsonRet = null;

            protected String mStrLogPref;

            protected HttpPut_file(String strLogPref) {
                mStrLogPref = strLogPref;
            }

            /**
             * May be called by both the worker and the polling loop. mClosed is set only once a
             * socket has been closed.
             */
            protected void disconnect() {
                // There is no lock, so the worker's finally block and the poller may both reach
                // this check.
                try { if (!mClosed && mSocket != null) { mSocket.close(); mClosed = true; } }
                catch (Exception e) { Log.e(TAG, mStrLogPref + " close socket", e); }
            }

            protected boolean connect() {
                boolean ok = false;
                try {
                    Uri uri = Uri.parse(mArg_UrlPref);
                    mStr_SrvHost = uri.getHost();
                    final boolean tls = "https".equalsIgnoreCase(uri.getScheme());
                    int port = uri.getPort(); port = ( port > 0 ) ? port : (tls ? 443 : mInt_SrvPort); mInt_SrvPort = port;
                    if (tls) {
                        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(mStr_SrvHost, mInt_SrvPort);
                        // Stored before the handshake so that a poller timeout can close a
                        // handshake that stalls.
                        mSocket = sslSocket;
                        sslSocket.startHandshake();
                        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mStr_SrvHost, sslSocket.getSession())) {
                            throw new SSLPeerUnverifiedException("host name mismatch: " + mStr_SrvHost);
                        }
                    } else {
                        mSocket = new Socket( mStr_SrvHost, mInt_SrvPort);
                    }
                    ok = mSocket.isConnected();
                    if (ok) { return ok; }
                } catch (Exception e) { Log.e(TAG, mStrLogPref + " connect http server", e); }
                finally { if (! ok) { disconnect(); } }
                return ok;
            }

            /**
             * Builds the request header with the file id in the path and ut as a query parameter.
             * A value containing CR or LF is rejected before anything is written, so it cannot add
             * extra header lines.
             */
            protected boolean sendHead() {
                boolean flag_ok = false;
                try {
                    final String ut = VideoFilesManager.getInstance().ut;
                    if (hasLineBreak(mStrLarge_FileId) || hasLineBreak(ut)) {
                        throw new IllegalArgumentException("line break in request line");
                    }
                    StringBuffer strHeader = new StringBuffer();
                    strHeader.append("PUT /upload/"+mStrLarge_FileId+"?ut="+ut+" HTTP/1.1"+HTTP_LE);
                    strHeader.append("User-Agent: WxSDK/1.0"+HTTP_LE);
                    strHeader.append("Host: "+mStr_SrvHost+HTTP_LE);
                    strHeader.append("Connection: Close"+HTTP_LE);
                    strHeader.append("Range: bytes="+mUploadPart.mPos+"-"+mUploadPart.mLen + HTTP_LE);
                    strHeader.append("Content-Type: application/octet-stream"+HTTP_LE);
                    // Tells the server exactly how many body bytes follow, which is the part
                    // length.
                    strHeader.append("Content-Length: "+mUploadPart.mLen+HTTP_LE);
                    strHeader.append(HTTP_LE);
                    // Encoded with the platform default charset.
                    byte[] bytes = strHeader.toString().getBytes();
                    mSocket.getOutputStream().write(bytes);
                    mSocket.getOutputStream().flush();
                    // Starts the send-stall clock that the poller compares against
                    // TOMS_UPFILE_SEND.
                    mStat_LastTime = System.currentTimeMillis();
                    flag_ok = true;
                } catch (Exception e) { Log.e(TAG, mStrLogPref + " send http head", e); }
                return flag_ok;
            }

            private boolean hasLineBreak(String value) {
                return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
            }

            /**
             * Opens its own stream on the file, skips to the part offset and copies up to mLen
             * bytes in buffer-sized chunks, flushing each one. Example: a 524288-byte part takes
             * 128 writes of 4096 bytes.
             */
            protected boolean sendFile() {
                mStat_PartSended = false;
                InputStream in_file = null;
                try {
                    in_file = new FileInputStream(mArg_FileUp);
                    // A short skip is only logged, and the copy continues from wherever the stream
                    // stands.
                    if (! mFlag_Abort && mUploadPart.mPos>0) { long skip = in_file.skip(mUploadPart.mPos); if (skip != mUploadPart.mPos) { Log.e(TAG, mStrLogPref+" file skip got="+skip+" expect="+mUploadPart.mPos+"!"); } }
                    OutputStream out_sock = mSocket.getOutputStream();
                    mStat_PartSent = 0;
                    mTime_filebegin = System.currentTimeMillis();
                    while (! mFlag_Abort && mStat_PartSent < mUploadPart.mLen) {
                        // The int cast holds because a part is at most 1048576 bytes.
                        int rest_len = (int) (mUploadPart.mLen-mStat_PartSent);
                        rest_len = (rest_len >= ioBuff.length) ? ioBuff.length : rest_len;
                        // If the file ends early, read returns -1, write throws, and the attempt
                        // fails through the catch below.
                        int read_len = in_file.read(ioBuff, 0, rest_len);
                        out_sock.write(ioBuff, 0, read_len);
                        out_sock.flush();
                        if (VideoFilesManager.logNet) { Log.d(TAG, mStrLogPref+" upload bytes: "+util_range2str(mUploadPart.mPos+mStat_PartSent, read_len ));}
                        mStat_PartSent += read_len;
                    }
                    // An abort seen by the loop makes the send count as failed even though no
                    // error occurred.
                    mStat_PartSended = ! mFlag_Abort;
                    mTime_fileend = System.currentTimeMillis();
                } catch (Exception e) {
                    mStat_PartSended = false;
                    Log.e(TAG, mStrLogPref+" off="+(mUploadPart.mPos+mStat_PartSent)+" send file", e);
                }
                finally { if (in_file != null) { try { in_file.close(); } catch (Exception ee) {} } }
                if (mStat_PartSended) { if (VideoFilesManager.logNet) { Log.i(TAG, mStrLogPref+" sent to server.");} }
                else { Log.e(TAG, mStrLogPref+ ( mFlag_Abort ? " Abort" : " FAILED" ) +" to send to server."); }
                return mStat_PartSended;
            }

            /**
             * Reads the whole response until end of stream, scans header lines for the status,
             * Content-Type and Content-Length, and treats everything after the first blank line as
             * the body. It returns 200 only when the status is 200, the type is application/json
             * and a body exists; otherwise it returns -1.
             */
            protected int recvResp() {
                int stat_code = -1;
                String strResp = null;
                try {
                    ByteArrayOutputStream buffer=new ByteArrayOutputStream();
                    InputStream in_sock = mSocket.getInputStream();
                    int len = 0;
                    // Ends only at end of stream or on an error, which here relies on the server
                    // closing the connection.
                    while((len = in_sock.read(ioBuff)) >= 0) { buffer.write(ioBuff, 0, len); }
                    // Decoded with the platform default charset.
                    strResp = buffer.toString();
                    in_sock.close();
                } catch (Exception e) { strResp = null; Log.e(TAG, mStrLogPref+" receive http response", e); }
                if (strResp == null || strResp.isEmpty()) { stat_code = -1; }
                else {
                    String strCType = null;
                    String strContent = null;
                    int lenContent = 0;
                    try {
                        String line = null;
                        int offLine = 0;
                        int lenResp = strResp.length();
                        while (offLine < lenResp) {
                            int pos = strResp.indexOf('\n', offLine);
                            // Each line keeps its trailing newline, and trim then removes the
                            // "\r\n".
                            pos = (pos < 0) ? lenResp : pos+1;
                            line = strResp.substring(offLine, pos).trim();
                            offLine = pos;
                            // The first empty line ends the headers, and the rest of the response
                            // is the body.
                            if (line.isEmpty()) { strContent = strResp.substring(offLine); break; }
                            Matcher m = HTTP_RESP_HTTP.matcher(line);
                            if (m.matches()) { stat_code = Integer.parseInt(m.group(2)); continue; }
                            m = HTTP_RESP_CTYPE.matcher(line);
                            if (m.matches()) { strCType = m.group(1); continue; }
                            m = HTTP_RESP_CLENG.matcher(line);
                            // The declared length is only logged; the body is taken as whatever
                            // follows the headers.
                            if (m.matches()) { lenContent = Integer.parseInt(m.group(1)); continue; }
                        }
                    } catch (Exception e) { Log.e(TAG, mStrLogPref + " parse http response", e); }
                    if (stat_code != 200 || ! HTTP_APPJSON.equals(strCType) || strContent == null) {
                        Log.e(TAG, mStrLogPref+" Can't find json response(code: " + stat_code + " type: " + strCType + " leng: " + lenContent + " content: " + strContent + ")!");
                        stat_code = -1;
                    } else {
                        try { mObj_JsonRet = _util_json_parse(mStrLogPref, strContent); if (VideoFilesManager.logNet) { Log.i(TAG, mStrLogPref + " got: " + ((mObj_JsonRet == null) ? "" : mObj_JsonRet.toString(2))); } }
                        catch (Exception e) { Log.e(TAG, mStrLogPref + " parse json response", e); }
                    }
                }
                return stat_code;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // util methods
    //---------------------------------------------------------------------------------------------

    public static String util_range2str(final long off, final long size) {
        // Formats a range as start and end, each padded to 8 characters, with both cast to int.
        // Example: (1048576, 1048576) gives " 1048576 ~ 2097152".
        return String.format("%8d ~%8d", (int)off, (int)(off+size));
    }

}
