/*
 * Drives screen capture and RTMP live streaming on a dedicated handler thread, and ends the live
 * session with the server when streaming stops. The constructor starts that thread and begins a
 * one-time native recorder preparation whose result goes to the UI handler. Public calls such as
 * start and stopScreenRecord only post messages, so creating, starting and tearing down the
 * recorder and virtual display happen one after another in handleMessage. A recorder error posts a
 * stop whose callback may schedule a delayed restart, bounded by reconnectingCount, which encoder
 * progress resets. initHandle must supply the projection intent, result code and live event before
 * start is used.
 */
package com.velnerix.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.RecordParameterBean;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.constant.HFConstant;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.magicsdk.core.MagicConstants;
import com.velnerix.magicsdk.core.MagicErrCode;
import com.velnerix.magicsdk.core.MagicRecorder;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.magicsdk.core.encoder.SREncoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.PrimeObserver;
import com.velnerix.magicsdk.core.video.VideoSource;
import com.velnerix.magicsdk.core.video.VirtualDisplayVideoSource;
import com.velnerix.network.OnRequestListener;
import com.velnerix.pojo.SRVideoMatadataConfigs;
import com.velnerix.ui.EndLiveAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.live.LiveStudioLayerManager;
import com.velnerix.widget.live.LiveStudioLayout_Guide;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LiveAndRecordHandle implements Handler.Callback {
    /**
     * Message codes that handleMessage dispatches on the recorder thread.
     */
    private static final int HandlerMsgId_Start = 0;
    private static final int HandlerMsgId_Stop = 1;
    private static final int HandlerMsgId_Pause = 2;
    private static final int HandlerMsgId_Resume = 3;
    private static final int HandlerMsgId_StartStreaming = 4;
    private static final int HandlerMsgId_ReconnectStreaming = 5;
    private static final int HandlerMsgId_StopStreaming = 6;
    private static final int HandlerMsgId_StopBackgroundStreaming = 7;
    private static final String TAG = "LiveAndRecordHandle";

    /**
     * Application context for long-lived uses such as toasts, preferences and resources;
     * hostContext keeps the caller so it can be stopped if it is a Service.
     */
    private Context context;
    private Context hostContext;
    private Handler uiHandler;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection projection;
    private MagicRecorder recorder;
    private VirtualDisplayVideoSource ssc;
    private boolean isRecording = false;
    /**
     * Static, so pause and resume are serialized across every instance, not just this one.
     */
    private static Object sSync = new Object();
    /**
     * isPrepared makes the native prepare run at most once; onPreparing and prepareErrCode hold
     * the outcome that later prepare calls report.
     */
    private boolean isPrepared = false;
    private boolean onPreparing = false;
    private boolean isProhibited = false;
    private int prepareErrCode = -1;
    private int recorderErrCode = 0;
    /**
     * Number of scheduled restarts since encoder progress was last reported; reconnectStreaming
     * stops retrying once it reaches 13.
     */
    public int reconnectingCount;
    private HandlerThread mRecorderThread;
    /**
     * Bound to mRecorderThread's looper with this class as callback, so every recorder message
     * runs on that thread in posting order.
     */
    private Handler mRecorderHandler;
    /**
     * Projection consent intent and its result code, used to obtain a MediaProjection; the intent
     * is also reused for automatic restarts.
     */
    private Intent intent;
    private int resultCode;
    /**
     * The live session being streamed; onStopRecording clears it after a final stop.
     */
    private MediaBean event;
    private String ut;
    private LiveStudioLayerManager mLiveView;

    public LiveAndRecordHandle(Context context, Handler uiHandler) {
        this.context = context.getApplicationContext();
        this.hostContext = context;
        this.uiHandler = uiHandler;
        mLiveView = new LiveStudioLayerManager(context, this);
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mRecorderThread = new HandlerThread("RecoderService");
        mRecorderThread.start();
        // Creating the handler requires the thread's looper, so the thread must be started first.
        mRecorderHandler = new Handler(mRecorderThread.getLooper(), this);
        // Prepare is started here, so the native recorder is already being set up before any start
        // request.
        prepare();
    }

    public LiveStudioLayerManager getmLiveView() {
        return mLiveView;
    }

    public void start() {
        mLiveView.prepare();
        mLiveView.start(event);
        // Recording only begins after the guide layer reports its start, which also marks the app
        // as recording.
        mLiveView.attachToWindowWithGuide(new LiveStudioLayout_Guide.OnLiveStartListener() {
            @Override
            public void onStart() {
                VelnerixApp.sIsREC = true;
                // The callable only posts a start message, so the real recorder work still runs on
                // the recorder thread.
                Observable.fromCallable(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        startScreenRecorder(intent, VideoFormatter.VideoFormat.RTMP, event);
                        return null;
                    }
                }).subscribeOn(Schedulers.newThread()).subscribe();
            }
        });
    }

    public int prepare() {
        int result = 0;
        // A second call while a prepare is pending returns Prepare_Processing and changes nothing.
        if (this.onPreparing) {
            // preparation is already in progress
            result = MagicErrCode.Prepare_Processing;
        } else {
            this.onPreparing = true;
            // Later calls only report the stored outcome: prohibited, a generic error code if
            // prepareErrCode is non-zero, or 0 when preparation succeeded.
            if (this.isPrepared) {
                if (this.isProhibited) {
                    result = MagicErrCode.Prepare_Prohibited;
                } else if (this.prepareErrCode != 0) {
                    result = -16056319;
                }
            } else {
                this.isPrepared = true;
                // The asynchronous result is forwarded to the UI handler as PrepareDone, and the
                // synchronous return value is handled below.
                int ret = MagicRecorder.prepare(context, false, new MagicRecorder.PrepareResultListener() {
                    @Override
                    public void onResult(int result) {
                        Message msg = Message.obtain();
                        msg.what = LiveStudioService.PrepareDone;
                        msg.arg1 = result;
                        uiHandler.sendMessage(msg);
                    }
                });
                if (ret == -16056319) {
                    LogTools.e(TAG, "failed in nativeInit");
                    // For ret -16056319 this code is stored first, then onPrepareDone(-16056319)
                    // below overwrites it with -16056319, so both values get reported but the last
                    // one stays.
                    setPrepareErrCode(-16646142);
                } else if (ret == MagicErrCode.Prepare_Prohibited) {
                    this.isProhibited = true;
                    setPrepareErrCode(MagicErrCode.Prepare_Prohibited);
                }
                // A synchronous final result is handled at once; Prepare_Processing means the
                // listener will report it later.
                if (ret != MagicErrCode.Prepare_Processing) {
                    onPrepareDone(ret);
                }
                // The first call returns Prepare_Processing whatever the native prepare returned.
                result = MagicErrCode.Prepare_Processing;
            }
        }
        return result;
    }

    public void onPrepareDone(int error) {
        LogTools.w(TAG, String.format("prepare result: 0x%08X", error));
        // A result of 0 runs postPrepare; Prepare_Processing is ignored; every unrecognised code
        // is stored as the same generic error as -16056319.
        switch (error) {
            case 0:
                if (postPrepare()) {
                    LogTools.e(TAG, "onPrepareDone postPrepare ok");
                }
                break;
            case MagicErrCode.Prepare_Prohibited:
                this.isProhibited = true;
                break;
            case MagicErrCode.Prepare_Processing:
                break;
            case -16056319:
                setPrepareErrCode(-16056319);
                break;
            default:
                LogTools.e(TAG, "unexpected result when onPrepareDone(int)");
                setPrepareErrCode(-16056319);
                break;
        }
    }

    private boolean postPrepare() {
        boolean bRet;
        // Only this path clears onPreparing.
        this.onPreparing = false;
        String dir = HFConstant.getAppDataPath("");
        File f = new File(dir);
        // mkdirs runs only when the directory is missing; if it fails, preparation is recorded as
        // failed with Prepare_CreatePath.
        if (!f.exists() && !f.mkdirs()) {
            this.setPrepareErrCode(RecorderErrorCode.Prepare_CreatePath);
            LogTools.e(TAG, "prepare failed, appDataPath " + dir + " create failed");
            bRet = false;
        } else {
            this.setPrepareErrCode(0);
            LogTools.d(TAG, "prepare sucessfully");
            bRet = true;
        }
        return bRet;
    }

    /**
     * Synchronized because it may be called from both the caller's thread and the prepare
     * listener; each change is also logged and reported to PrimeObserver.
     */
    private synchronized void setPrepareErrCode(int prepareErrCode) {
        this.prepareErrCode = prepareErrCode;
        LogTools.e(TAG, "setPrepareErrCode, prepareErrCode:" + prepareErrCode);
        PrimeObserver.reportEvent(PrimeObserver.Event.ErrCode, this.prepareErrCode);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recoding) {
        this.isRecording = recoding;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setUt(String ut) {
        this.ut = ut;
    }

    public MediaBean getLiveEvent() {
        return event;
    }

    /**
     * Must be called before start, because the start path reads intent, resultCode and event from
     * these fields.
     */
    public void initHandle(Intent intent, int resultCode, String ut, MediaBean liveEvent) {
        setIntent(intent);
        setResultCode(resultCode);
        setUt(ut);
        this.event = liveEvent;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HandlerMsgId_Start:
                onStartRecording(msg);
                break;
            case HandlerMsgId_Stop:
                onStopRecording(msg);
                break;
            case HandlerMsgId_Pause:
                onPauseRecording(msg);
                break;
            case HandlerMsgId_Resume:
                onResumeRecording(msg);
                break;
            case HandlerMsgId_StartStreaming:
                onStartStreaming(msg);
                break;
            case HandlerMsgId_ReconnectStreaming:
                LogTools.e(TAG, "begin restart in handler....");
                startStreamingInt();
                break;
            case HandlerMsgId_StopStreaming:
                releaseResumeStreaming();
                break;
            case HandlerMsgId_StopBackgroundStreaming:
                stopStreaming();
                break;
        }
        // Every message is reported as handled, including unknown codes, which do nothing.
        return true;
    }

    private void stopStreaming() {

    }

    private void releaseResumeStreaming() {

    }

    private void startStreamingInt() {
        // A reconnect repeats a normal start with the stored intent and event, queued behind any
        // pending messages.
        startScreenRecorder(intent, VideoFormatter.VideoFormat.RTMP, event);
    }

    private void onResumeRecording(Message msg) {

    }

    private void onPauseRecording(Message msg) {

    }

    private void onStopRecording(Message msg) {
        LogTools.e(TAG, "onStopRecording...");
        if (null != recorder) {
            lastToastTrafficTime = 0;
            // A reconnect is only done when a stop callback was attached and the recorder is live;
            // otherwise this is a final stop.
            boolean needReconnect = recorder.isLive() && null != msg.obj;

            if (!needReconnect) {
                if (null != event) {
                    // finishLive reads event.video_id right away, so the event can be cleared
                    // immediately afterwards.
                    finishLive();
                    event = null;
                }
                // Clears the saved live event so a finished session is not picked up again.
                PrefrenceUtil.putKey_LiveEvent(context, "");
            }

            if (null != ssc) {
                LogTools.i(TAG, "stopRecording, ssc");
                // The virtual display is stopped and destroyed before the recorder, and a new one
                // is built on the next start.
                ssc.stop();
                ssc.destroy();
                ssc = null;
            }

            LogTools.i(TAG, "stopRecording, recorder");
            boolean ret = recorder.stopRecording();
            // Clearing recorder lets the next start pass its duplicate-start check.
            recorder = null;

            if (needReconnect) {
                RecordingStopListener stopCallback = (RecordingStopListener) msg.obj;
                // The callback runs on the recorder thread after teardown, so it can safely queue
                // a restart.
                stopCallback.onRecoringStopped();
            } else if (ret) {
                //结束正常完整录制通知界面
                uiHandler.sendEmptyMessage(LiveStudioService.Save_Video);
            }
        } else {
            LogTools.e(TAG, "onStopRecording , recorder is null");
            // With no recorder running, any restart that is still pending is cancelled so it
            // cannot begin streaming again after a final stop.
            mRecorderHandler.removeMessages(HandlerMsgId_ReconnectStreaming);
            if (null != event) {
                finishLive();
            }
            event = null;
        }

    }

    private void finishLive() {
        finishLive(true);
    }

    private void finishLive(final boolean isStartEndAty) {
        // The UI gets Save_Video and the global recording flag is cleared on both success and
        // error.
        VideoEngine.finishLive(event.video_id, new OnRequestListener<VideoBeanResponse>() {
            @Override
            public void loadDataSuccess(VideoBeanResponse response) {
                if (response != null) {
                    // The end-of-live screen opens only when isStartEndAty is set and the server
                    // reports success; any other non-null response shows its errmsg.
                    if (isStartEndAty && response.isSuccess()) {
                        EndLiveAty.start(context, response.data);
                    } else {
                        CommonUnity.showToast(context, response.errmsg);
                    }
                } else {
                    loadDataError(null);
                }
                VelnerixApp.sIsREC = false;
                uiHandler.sendEmptyMessage(LiveStudioService.Save_Video);
            }

            @Override
            public void loadDataError(Throwable t) {
                CommonUnity.showToast(context, context.getString(R.string._rec_live_end_fail));
                VelnerixApp.sIsREC = false;
                uiHandler.sendEmptyMessage(LiveStudioService.Save_Video);
            }
        });
    }

    private void onStartStreaming(Message msg) {
        onStartRecordingInt(msg);
    }

    private void onStartRecording(Message msg) {
        onStartRecordingInt(msg);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onStartRecordingInt(Message msg) {
        // Stream and record requests both come here, and msg.obj must be a RecordParameterBean.
        RecordParameterBean bean = (RecordParameterBean) msg.obj;
        //if RECODING , block duplicate start
        if (recorder != null) {
            return;
        }

        // An existing virtual display is reused; a new one needs a fresh projection, so any old
        // projection is stopped first.
        if (ssc == null) {
            if (null != projection) {
                projection.stop();
                projection = null;
            }
            projection = mMediaProjectionManager.getMediaProjection(resultCode, bean.intent);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int density = metrics.densityDpi;
            // The virtual display takes the screen density from the application's display metrics.
            ssc = VirtualDisplayVideoSource.createInstance(projection, density);
        }
        if (ssc != null) {
            HFConstant.getAppDataPath("_playrec.mp4");
            // Fixed stream settings: a keyframe interval of 2, microphone enabled, no alternate
            // host and port 0.
            int iFrameInterval = 2;
            int ep = 0;
            String alterRtmp = null;
            boolean isSupportRay = false;
            boolean micDisable = false;
            String publishUrl = bean.event.url.rtmp_publish_url;
            // Must be set before convertSize is called, because convertSize reads the resolution
            // and encoder type from it.
            matadataConfig = PrefrenceUtil.getLiveQuality(context);
            createScreenRecorder(convertSize(),
                    matadataConfig.frameRate,
                    matadataConfig.videoBitRate,
                    matadataConfig.audioBitRate,
                    matadataConfig.encoderType,
                    matadataConfig.videoProfile,
                    iFrameInterval,
                    micDisable,
                    isSupportRay,
                    alterRtmp,
                    ep
            );
            // createScreenRecorder leaves recorder null when there is no projection, and then
            // nothing is started.
            if (null != recorder && null != ssc) {
                if (VideoFormatter.VideoFormat.RTMP == bean.format) {
                    // For RTMP, thumbnails are uploaded as the event's snapshot, and finishing the
                    // live log file is reported to the UI.
                    recorder.setSrEncoderThumnailCallback(new ThumnailCallback(bean.event));
                    recorder.setLogWriteConfig(HFConstant.getAppDataPath(bean.event.video_id + ".log"), new VideoFormatter.LiveLogWriteListener() {
                        @Override
                        public void liveLogWriteFinish() {
                            uiHandler.sendEmptyMessage(LiveStudioService.Write_Live_Log_Callback);
                        }
                    });
                }

                recorder.startRecording(publishUrl, HFConstant.getAppDataPath("_playrec.jpg"), VideoFormatter.VideoFormatterType.UnSpecified, ssc);
                LogTools.i(TAG, "start recorder");
            }
        } else {
            // The toast is posted to the main looper because this method runs on the recorder
            // thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "未知错误，录制失败!\n请重新打开《" + context.getString(com.vorbisdemo.R.string.app_name) + "》!", Toast.LENGTH_SHORT).show();
                }
            });

            // With no video source, a host Service shuts itself down.
            if (hostContext instanceof Service) {
                ((Service) hostContext).stopSelf();
            }
        }
    }

    SRVideoMatadataConfigs matadataConfig = null;
    private void createScreenRecorder(Size size,
                                      int frameRate,
                                      int videoBitRate,
                                      int audioBitRate,
                                      String encodertype,
                                      String videoProfile,
                                      int interval,
                                      boolean micRecDisable,
                                      boolean isSupportRay,
                                      String proxyrtmp,
                                      int proxyport
    ) {
        // With no projection this returns early without creating a recorder.
        if (null == projection) {
            return;
        }
        LogTools.i(TAG, "createScreenRecorder");
        // The profile takes width and height from the first and second Size fields in that order.
        Size videoSize = new Size(size.width, size.height);
        MagicRecorder.RecorderProfile rf = new MagicRecorder.RecorderProfile();
        rf.setInteger(MagicRecorder.RecorderProfile.Key_FrameRate, frameRate);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_VideoBitRate, videoBitRate);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_AudioBitRate, audioBitRate);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_Width, videoSize.width);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_Height, videoSize.height);
        rf.setString(MagicRecorder.RecorderProfile.Key_EncoderType, encodertype);
        rf.setString(MagicRecorder.RecorderProfile.Key_VideoProfile, videoProfile);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_VideoIFrameInterval, interval);
        rf.setBoolean(MagicRecorder.RecorderProfile.Key_MicRecDisabled, micRecDisable);
        rf.setBoolean(MagicRecorder.RecorderProfile.Key_RtmpIsSupportRay, isSupportRay);
        rf.setString(MagicRecorder.RecorderProfile.Key_AlterHost, proxyrtmp);
        rf.setInteger(MagicRecorder.RecorderProfile.Key_AlterPort, proxyport);


        recorder = MagicRecorder.createScreenRecorder(rf);
        // The listener sends recorder errors to stopRecordingWithError and encoder progress to the
        // reconnect counter.
        recorder.setRecordingListener(mMagicRecorderListener);

        // The virtual display starts at the same size as the encoder profile.
        ssc.start(videoSize);
    }

    /**
     * Switches the running recorder back to the screen source: the other source is stopped and the
     * display restarted at the current size.
     */
    public void startScreenRecorder(VideoSource vs) {
        if (null != recorder && null != ssc) {
            if (null != vs) {
                vs.stop();
            }
            ssc.start(convertSize());
            recorder.setVideoSource(ssc);
        }
    }

    /**
     * Switches the running recorder to the given source, stopping the screen display but keeping
     * it for a later switch back.
     */
    public void startCameraRecorder(VideoSource vs) {
        if (null != recorder) {
            if (null != ssc) {
                ssc.stop();
            }
            recorder.setVideoSource(vs);
        }
    }

    private Size convertSize(){
        // The hardware resolution is used unless the encoder type is exactly "software".
        Size size = Size.convertResolutionFormat(matadataConfig.resolution_hw, MagicConstants.Size_Low_Quality_HW);
        if ("software".equals(matadataConfig.encoderType)) {
            size = Size.convertResolutionFormat(matadataConfig.resolution, MagicConstants.Size_Low_Quality_SW);
        }

        // These initial values are always overwritten by one of the branches below.
        int h = size.width;
        int w = size.height;
        // The returned Size is landscape with the longer side first, or portrait with the shorter
        // side first; e.g. 720x1280 gives 1280x720 for a horizontal event and 720x1280 for a
        // vertical one. Needs a non-null event.
        if (!event.isOrientationVertical()) {
            if (size.width > size.height) {
                h = size.width;
                w = size.height;
            } else {
                h = size.height;
                w = size.width;
            }
        } else {
            if (size.width < size.height) {
                h = size.width;
                w = size.height;
            } else {
                h = size.height;
                w = size.width;
            }
        }
        return new Size(h, w);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenRecorder(Intent intent, VideoFormatter.VideoFormat format, MediaBean event) {
        Message msg = Message.obtain();
        msg.obj = new RecordParameterBean(intent, format, event);
        msg.what = HandlerMsgId_Start;

        // Start requests are always queued to the recorder thread rather than run on the caller's
        // thread.
        mRecorderHandler.sendMessage(msg);
    }

    public void stopScreenRecord(RecordingStopListener stopCallback) {
        Message message = mRecorderHandler.obtainMessage(HandlerMsgId_Stop);
        // A null callback makes the stop final, so the live session is finished; a callback asks
        // for reconnect handling.
        if (stopCallback != null) {
            message.obj = stopCallback;
        }
        mRecorderHandler.sendMessage(message);
    }

    public void pauseScreenRecord() {
        synchronized (sSync) {
            // Reading recorder into a local keeps the null check and the call on the same object
            // even if the recorder thread clears the field.
            MagicRecorder r = recorder;
            if (null != r) {
                r.pause();
            }
        }
    }

    public void resumeScreenRecord() {
        synchronized (sSync) {
            MagicRecorder r = recorder;
            // Resume is only sent to a recorder that reports itself paused.
            if (null != r && r.isPaused()) {
                r.resume();
            }
        }
    }

    public boolean isPaused() {
        MagicRecorder r = recorder;
        return null != r && r.isPaused();
    }

    private MagicRecorder.MagicRecorderListener mMagicRecorderListener = new MagicRecorder.MagicRecorderListener() {
        @Override
        public void onRecordingError(int errCode) {
            // The error handler posts a stop; it does not tear anything down itself.
            stopRecordingWithError(errCode);
        }

        @Override
        public void onRecordingStop() {
        }

        @Override
        public void onEncoderProgress(long progress) {
            // Any encoder progress resets the retry budget, so only failures without progress in
            // between use up the 13 attempts.
            reconnectingCount = 0;
        }

        @Override
        public void onTrafficSpeed(long speed, int level) {
            LogTools.v(TAG, "onTrafficSpeed:speed = " + speed + ";speedLevel = " + level);
            // Records the time of the first traffic report; onStopRecording resets it to 0.
            if (lastToastTrafficTime == 0) {
                lastToastTrafficTime = System.currentTimeMillis();
            }
        }
    };
    private long lastToastTrafficTime = 0;

    private MagicRecorder.MagicMicLevelListener mMagicMicLevelListener = new MagicRecorder.MagicMicLevelListener() {
        @Override
        public void micLevel(int speaking_level) {

        }
    };

    /**
     * Keeps the event it was given, so snapshots still go to that session after the event field
     * changes.
     */
    private class ThumnailCallback implements SREncoder.SREncoderThumnailCallback {

        private MediaBean liveEvent;

        public ThumnailCallback(MediaBean event) {
            this.liveEvent = event;
        }

        @Override
        public void notifyThumnailSaved(String path) {
            if (this.liveEvent != null) {
                // Upload failures are ignored; on success the returned URL is stored as the
                // event's snapshot.
                VideoEngine.uploadPhoto(VideoEngine.UploadFile_Type_Videos_Snapshot, path, this.liveEvent.video_id, ut, new OnRequestListener<SmallFileResponse>() {

                    @Override
                    public void loadDataError(Throwable e) {
                    }

                    @Override
                    public void loadDataSuccess(SmallFileResponse response) {
                        if (response.isSuccess()) {
                            LogTools.v(TAG, "snapshot:" + response.data.url);
                            liveEvent.snapshot = response.data.url;
                        }
                    }
                });
            }
        }
    }

    /**
     * Every recorder error stops recording with a callback, so a live session isn't finished here.
     * Only MagicErrCode.Recording_WriteFailed leads to a reconnect attempt.
     */
    private void stopRecordingWithError(final int errCode) {
        LogTools.e(TAG, "errCode:" + errCode);
        // The stop is queued to the recorder thread; its callback runs only if the recorder was
        // live, and otherwise the stop is final.
        this.recorderErrCode = errCode;
        stopScreenRecord(new RecordingStopListener() {
            @Override
            public void onRecoringStopped() {
                // Errors other than Recording_WriteFailed leave streaming stopped after the
                // callback runs.
                if (errCode == MagicErrCode.Recording_WriteFailed) {
                    LogTools.e(TAG, "to reconnect streaming");
                    reconnectStreaming();
                }
            }
        });

    }

    private boolean reconnectStreaming() {
        boolean needToReconnect = false;
        boolean networkAvailable = AndroidUtils.isNetworkAvailable(context);
        // Allows at most 13 restarts without progress, 30 s apart; e.g. a count of 12 schedules a
        // 13th, and a count of 13 gives up.
        if (reconnectingCount < 13 && networkAvailable) {
            reconnectingCount++;

            Message msg = mRecorderHandler.obtainMessage(HandlerMsgId_ReconnectStreaming);
            // The delayed message can be cancelled by a later stop that runs while no recorder
            // exists.
            mRecorderHandler.sendMessageDelayed(msg, 30000L);
            needToReconnect = true;
        } else {
            Toast.makeText(context, "网络中断,直播停止", Toast.LENGTH_SHORT).show();
            // A final stop: the recorder is already null, so onStopRecording cancels pending
            // restarts and finishes the live session.
            stopScreenRecord(null);
            LogTools.e(TAG, "reconnect streaming failed, networkAvailable: " + networkAvailable + ", reconnectingCount: " + reconnectingCount);
        }
        return needToReconnect;
    }

    /**
     * Called on the recorder thread after the recorder and display are released, only when a live
     * recorder was stopped.
     */
    interface RecordingStopListener {
        void onRecoringStopped();
    }

    /**
     * Returns null between a stop and the next successful start.
     */
    public MagicRecorder getRecorder() {
        return recorder;
    }
}
