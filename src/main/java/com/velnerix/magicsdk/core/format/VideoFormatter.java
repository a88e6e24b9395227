/*
 * Base class for output writers: it holds shared configuration and, while a subclass keeps
 * isGopClosure() true, interleaves audio and video by pts before handing frames to that subclass's
 * onVideoFrame and onAudioFrame. writeVideoFrame writes queued audio older than the incoming
 * video, and writeAudioFrame writes queued video up to the incoming audio pts, so each stream is
 * held back until the other catches up. A frame that is already behind the other stream is written
 * without queuing. Queued frames are copies taken from per-kind pools of EncodedFrame objects and
 * are returned to those pools after writing. frameError maps writer return codes to STATUS_*
 * values, and the static create() picks a concrete subclass from format and type.
 */
package com.velnerix.magicsdk.core.format;

import com.velnerix.magicsdk.core.MagicRecorder;
import com.velnerix.magicsdk.core.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class VideoFormatter {


    /**
     * Normalized results from frameError; STATUS_FAILED makes every drain and write path stop and
     * return early.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERR = 1;
    public static final int STATUS_USERSTOP = 2;
    public static final int STATUS_FAILED = -1;
    
    public static final int REC_CLIP_OK = 0;
    public static final int REC_CLIP_DURATION_TOO_SHORT = 0xABCD0002;
    public static final int REC_CLIP_BAD_FILENAME = 0xABCD0003;
    public static final int REC_CLIP_UNSUPPORTED = 0x1234;
    public static final int REC_CLIP_BUSY = 0xABCD0001;
    public static final int REC_CLIP_ERROR = 0xABCD0000;
    
    
    public void setVideoProfile(String profile){
    	_log.w("VideoFormatter: set video profile: " + profile);
    }
    
    private static final String TAG = "VideoFormatter";
    private static final Log _log = Log.getLog(TAG);

    /**
     * Chooses the MP4 implementation in create(); for RTMP it is only stored.
     */
    public static enum VideoFormatterType {
        UnSpecified,
        Native,
        Software,
        Looper,
        Hardware,
        HLooper
    };

    public static enum VideoFormat{
    	MP4,RTMP
    };

    private VideoFormatterType type;
    private VideoFormat format;
    protected String logFilePath;
    protected MagicRecorder.MagicRecorderListener listener;
    protected LiveLogWriteListener mLiveLogWriteListener;
    protected int udp_bitrate=2000000;
    protected String alterHost;
    protected int alterPort;

    /**
     * udp_bitrate is (videoBitrate + audioBitrate) * 1024 * 1.3, truncated to int. For example,
     * 1000 and 64 give 1064 * 1024 * 1.3 = 1416396.8, stored as 1416396. The sum times 1024 is int
     * arithmetic, so very large inputs overflow before the multiply by 1.3.
     */
    public void configure(int videoBitrate, int audioBitrate, String alterHost, int alterPort, LiveLogWriteListener listener){
    	udp_bitrate=(int) ((videoBitrate+audioBitrate)*1024*1.3);
    	this.alterHost=alterHost;
    	this.alterPort=alterPort;
        mLiveLogWriteListener = listener;
		_log.i("videoBitrate:" + videoBitrate + ";audioBitrate:" + audioBitrate + ";udp_bitrate" + udp_bitrate);    	
    }
    
    public abstract long getNativeCtx();
    public abstract boolean create(String outputFileName, boolean hasNoAudio, boolean isSupportRay);
    public abstract void destroy();
    public abstract boolean addVideoTrack(int width, int height, int fps, int bitRate, ByteBuffer ascInfo, int ascLen, ByteBuffer sps, ByteBuffer pps);
    public abstract boolean addAudioTrack(int sample_rate, int fmt, int channels, int bitRate, ByteBuffer ascInfo, int ascLen);
    protected boolean isGopClosure(){
        return true;
    }
    protected abstract int onVideoFrame(ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame);
    protected abstract int onAudioFrame(ByteBuffer bb, int offset, int size, long pts);
	
    
    public abstract int setExpectedClipDurationSeconds(int clipSeconds);
    public abstract int setMinimalClipDurationSeconds(int clipSeconds);
    public abstract int recordClip(String fileName);
    protected abstract void onFlush();
    
    
    public abstract long getLastRecordDuration();

    /**
     * Owned copy of one frame: data is a heap buffer with position 0 and limit size, and
     * isKeyFrame decides which pool it returns to.
     */
    private static class EncodedFrame {
        ByteBuffer data;
        long pts;
        long dts;
        int size;
        boolean isKeyFrame;
    }

    /**
     * Private and never reassigned, so while no keyframe has arrived, non-key video is always
     * dropped.
     */
    private boolean skipUntilKeyFrame = true;

    /**
     * -1 means none yet; the checks use > 0, so a pts of exactly 0 counts as none.
     */
    private long lastWriteVideoFramePts = -1;
    private long lastQueueVideoFramePts = -1;
    /**
     * Set once by the first keyframe; after that the first-keyframe branch in writeVideoFrame
     * never runs again.
     */
    private long firstKeyFramePts = -1;

    private long lastWriteAudioFramePts = -1;
    private long lastQueueAudioFramePts = -1;

    /**
     * The pools are concurrent queues; the two queued lists are guarded by synchronizing on the
     * list itself.
     */
    private ConcurrentLinkedQueue<EncodedFrame> unusedAudioFrames = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<EncodedFrame> unusedVideoFrames = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<EncodedFrame> unusedKeyFrames = new ConcurrentLinkedQueue<>();
    private LinkedList<EncodedFrame> queuedAudioFrames = new LinkedList<>();
    private LinkedList<EncodedFrame> queuedVideoFrames = new LinkedList<>();
    /**
     * Number of keyframes in queuedVideoFrames, raised when one is queued and lowered when one is
     * written.
     */
    private int queuedKeyFramesCount = 0;

    /**
     * Reuses a pooled frame or makes a new one, then copies size bytes from bb's current position
     * and advances it. Callers must first set bb's position to the frame start. data comes from
     * ByteBuffer.allocate, so array() is backed by the heap.
     */
    private EncodedFrame obtainEmptyFrame(ConcurrentLinkedQueue<EncodedFrame> queue, ByteBuffer bb, long pts, long dts, int size, boolean isKeyFrame){
        EncodedFrame af = queue.poll();
        if(af == null){
            af = new EncodedFrame();
        }
        // For example, capacity 500 and size 600 gives a new 700-byte buffer; a large enough
        // buffer is cleared and reused.
        if(af.data == null || af.data.capacity() < size){
            af.data = ByteBuffer.allocate(size + 100);
        }
        else{
            af.data.clear();
        }
        bb.get(af.data.array(),0, size);
        // rewind followed by limit leaves the copy readable as [0, size).
        af.data.rewind();
        af.data.limit(size);
        af.pts = pts;
        af.dts = dts;
        af.size = size;
        af.isKeyFrame = isKeyFrame;
        return af;
    }

    private EncodedFrame obtainAudioFrame(ByteBuffer bb, long pts, int size){
        return obtainEmptyFrame(unusedAudioFrames, bb, pts, pts, size, false);
    }

    private EncodedFrame obtainVideoFrame(ByteBuffer bb, long pts, long dts, int size){
        return obtainEmptyFrame(unusedVideoFrames, bb, pts, dts, size, false);
    }

    private EncodedFrame obtainKeyFrame(ByteBuffer bb, long pts, long dts, int size){
        return obtainEmptyFrame(unusedKeyFrames, bb, pts, dts, size, true);
    }

    /**
     * Null frames are ignored; the buffer is kept with the frame so the next obtain can reuse its
     * capacity.
     */
    private void recyleFrame(ConcurrentLinkedQueue<EncodedFrame> queue, EncodedFrame af){
        if(af != null){
            if(af.data != null) {
                af.data.clear();
            }
            queue.add(af);
        }
    }

    private void recyleAudioFrame(EncodedFrame af){
        recyleFrame(unusedAudioFrames, af);
    }

    private void recyleVideoFrame(EncodedFrame af){
        recyleFrame(unusedVideoFrames, af);
    }

    private void recyleKeyFrame(EncodedFrame af){
        recyleFrame(unusedKeyFrames, af);
    }

    /**
     * Default no-ops that subclasses may override.
     */
    public boolean start(){
        return true;
    }

    public void notifyClose(){
    }

    public void setLogFilePath(String logFilePath){
        this.logFilePath = logFilePath;
    }

    /**
     * Caps in pts units on how far an incoming frame may run past the last written frame of the
     * same stream before the write fails.
     */
    private static final int MAX_QUEUED_AUDIO_TS = 10 * 1000 * 1000;
    private static final int MAX_QUEUED_VIDEO_TS = 8 * 1000 * 1000;

    private static final boolean CLOSURE_GOP = true;

    private static final boolean DEBUG_INFO = false;

    private void debugInfo(String fmt, Object ... args){
        if(DEBUG_INFO){
            _log.d(fmt, args);
        }
    }

    /**
     * Writes audio frames in queue order while their pts is strictly below the given pts; with
     * skip true they are discarded instead. It stops at the first later frame or after a write
     * that maps to STATUS_FAILED, and returns the last mapped status, or 0 if nothing was written.
     * lastWriteAudioFramePts advances even for skipped frames.
     */
    private int pollAudioFramesBefore(long pts, boolean skip){
            synchronized (queuedAudioFrames) {
            	int ret = 0;
                while (queuedAudioFrames.size() > 0) {
                    EncodedFrame af = queuedAudioFrames.peek();
                    if(af != null && af.pts < pts){
                    	EncodedFrame af_ = queuedAudioFrames.poll();
                        lastWriteAudioFramePts = af_.pts;
                        if(!skip) {
                            ret = onAudioFrame(af_.data, 0, af_.size, af_.pts);
                            ret = frameError(ret);
                            debugInfo("write frame: audio p(%d,%d)", af_.pts, af_.size);
                        }
                        recyleAudioFrame(af_);
                        if(ret == STATUS_FAILED){
                            break;
                        }
                    }
                    else{
                        break;
                    }
                }
                return ret;
            }
    }
    // Maps native writer return codes to STATUS_* values
    private int frameError(int ret) {
    	// Only 0 counts as success; -1 and the first group of listed codes become STATUS_FAILED,
    	// the next listed code becomes STATUS_USERSTOP, and any other value becomes STATUS_ERR.
    	switch(ret){
		case -16252925:
		case -16252924:
		case -16252923:
		case -16252922:
		case STATUS_FAILED:
			ret = STATUS_FAILED;
			break;
		case -16252921:
			ret = STATUS_USERSTOP;
			break;
		case STATUS_SUCCESS:
			ret = STATUS_SUCCESS;
			break;
		default:
			ret = STATUS_ERR;
			break;
    	}
		return ret;
	}

	/**
	 * Writes the head frame while it is a non-key frame or a keyframe with pts <= the given pts.
	 * For a queue [K@100, P@133, K@200] and pts 150, K@100 and P@133 are written and K@200 stops
	 * the loop. Returns STATUS_FAILED at the first failed write; otherwise it returns
	 * STATUS_SUCCESS, even if a write mapped to STATUS_ERR.
	 */
	private int pollVideoFramesBefore(long pts){
        synchronized (queuedVideoFrames) {
        	int ret = 0;
            while (queuedVideoFrames.size() > 0) {
                EncodedFrame af = queuedVideoFrames.peek();
                if ((af != null) && (af.pts <= pts || !af.isKeyFrame)) {
                    EncodedFrame af_ = queuedVideoFrames.poll();
                    lastWriteVideoFramePts = af_.pts;
                    ret = onVideoFrame(af_.data, 0, af_.size, af_.dts, af_.pts, af_.isKeyFrame);
                    ret = frameError(ret);
                    debugInfo("write frame: video p(%d,%d), [%s]", af_.pts, af_.size, af_.isKeyFrame ? "k" : "p");
                    if (af_.isKeyFrame) {
                        recyleKeyFrame(af_);
                        --queuedKeyFramesCount;
                    }
                    else {
                        recyleVideoFrame(af_);
                    }
                    if(ret==STATUS_FAILED){
                    	return ret;
                    }
                }
                else {
                    break;
                }
            }
            return STATUS_SUCCESS;
        }
    }

    public int writeVideoFrame(ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame) {
        if (!isGopClosure()) {
            int ret = onVideoFrame(bb, offset, size, dts, pts, isKeyFrame);
            ret = frameError(ret);
            return ret;
        }
        int ret = 0;
        // Bounds the buffer to this frame so obtain*Frame copies exactly size bytes from offset.
        bb.position(offset);
        bb.limit(offset + size);
        if (firstKeyFramePts < 0) {
            if (isKeyFrame) {
                firstKeyFramePts = pts;
                // Audio queued before the first keyframe and older than it is discarded, not
                // written.
                ret = pollAudioFramesBefore(pts, true);
                if(ret==STATUS_FAILED){
                	return ret;
                }
            }
            else if (skipUntilKeyFrame) {
                _log.i("skip the video frame before the first keyframe");
                return STATUS_SUCCESS;
            }
        }
        ret = pollAudioFramesBefore(pts, false);
        if(ret==STATUS_FAILED){
        	return ret;
        }
        // Video earlier than the newest queued audio is written at once; that audio is already
        // held back until later video passes it.
        if (lastQueueAudioFramePts > 0 && pts < lastQueueAudioFramePts) {
            lastWriteVideoFramePts = pts;
            debugInfo("write frame: video w(%d,%d), [%s], lqa:%d", pts, size, isKeyFrame ? "k" : "p", lastQueueAudioFramePts);
            ret = onVideoFrame(bb, offset, size, dts, pts, isKeyFrame);
            ret = frameError(ret);
            return ret;
        }
        EncodedFrame vf;
        // A keyframe is always queued; a non-key frame is queued only behind other queued video,
        // to keep order, and is written directly when the queue is empty.
        if (isKeyFrame) {
            vf = obtainKeyFrame(bb, pts, dts, size);
        }
        else {
            synchronized (queuedVideoFrames) {
                if (queuedVideoFrames.size() > 0) {
                    vf = obtainVideoFrame(bb, pts, dts, size);
                }
                else {
                    lastWriteVideoFramePts = pts;
                    debugInfo("write frame: video w(%d,%d), [%s]", pts, size, isKeyFrame ? "k" : "p");
                    ret = onVideoFrame(bb, offset, size, dts, pts, isKeyFrame);
                    ret = frameError(ret);
                    return ret;
                }
            }
        }
        // For example, last written video at 1,000,000 and incoming pts 9,000,001 exceeds the
        // 8,000,000 cap, so the frame is not queued and STATUS_FAILED is returned.
        if (lastWriteVideoFramePts > 0 && lastWriteVideoFramePts + MAX_QUEUED_VIDEO_TS < pts) {
            _log.e("too many queued video frames, diff: %d", pts - lastWriteVideoFramePts);
            ret = STATUS_FAILED;
        }
        else {
            synchronized (queuedVideoFrames) {
                queuedVideoFrames.add(vf);
                if (isKeyFrame) {
                    ++queuedKeyFramesCount;
                }
                debugInfo("queued frame: video(%d,%d), [%s], videoFrames:%d/%d", pts, size, isKeyFrame ? "k" : "p", queuedVideoFrames.size(), queuedKeyFramesCount);
            }
            lastQueueVideoFramePts = pts;
            ret = STATUS_SUCCESS;
        }
        return ret;

    }

    /**
     * First writes queued video up to this pts. After that, audio older than the last written
     * video is written directly, audio more than MAX_QUEUED_AUDIO_TS past the last written audio
     * fails, and any other audio is queued.
     */
    public int writeAudioFrame(ByteBuffer bb, int offset, int size, long pts) {
        if (!isGopClosure()) {
            int ret = onAudioFrame(bb, offset, size, pts);
            return frameError(ret);
        }
        bb.position(offset);
        bb.limit(offset + size);
        int ret = pollVideoFramesBefore(pts);
        if(ret==STATUS_FAILED){
        	return ret;
        }
        if (lastWriteVideoFramePts > 0 && pts < lastWriteVideoFramePts) {
            lastWriteAudioFramePts = pts;
            ret = onAudioFrame(bb, offset, size, pts);
            return frameError(ret);
        }
        else if (lastWriteAudioFramePts > 0 && lastWriteAudioFramePts + MAX_QUEUED_AUDIO_TS < pts) {
            _log.e("too many queued video frames, diff: %d", pts - lastWriteAudioFramePts);
            return STATUS_FAILED;
        }
        else {
            EncodedFrame af = obtainAudioFrame(bb, pts, size);
            synchronized (queuedAudioFrames) {
                queuedAudioFrames.add(af);
                debugInfo("queued frame: audio(%d,%d), audioFrames:%d", pts, size, queuedAudioFrames.size());
            }
            lastQueueAudioFramePts = pts;
            return STATUS_SUCCESS;
        }
    }

    /**
     * Writes all queued video in order, writing the audio older than each frame after it, then
     * writes the remaining audio. Write results are ignored here. flush is the only place that
     * holds both locks, video first and then audio.
     */
    public void flush() {
        synchronized (queuedVideoFrames) {
            while (queuedVideoFrames.size() > 0) {
                EncodedFrame vf = queuedVideoFrames.poll();
                if (vf != null) {
                    lastWriteVideoFramePts = vf.pts;
                    onVideoFrame(vf.data, 0, vf.size, vf.dts, vf.pts, vf.isKeyFrame);
                    debugInfo("write frame: video f(%d,%d), [%s]", vf.pts, vf.size, vf.isKeyFrame ? "k" : "p");
                    if (vf.isKeyFrame) {
                        recyleKeyFrame(vf);
                        --queuedKeyFramesCount;
                    }
                    else {
                        recyleVideoFrame(vf);
                    }
                    pollAudioFramesBefore(vf.pts, false);
                }
            }
        }
        synchronized (queuedAudioFrames) {
            // The bound lies 10,000,000,000 past the last written audio; when none was written
            // (-1) it is just under that value.
            pollAudioFramesBefore(lastWriteAudioFramePts + 10000L * 1000 * 1000, false);
        }
    }
    
    /**
     * Defaults for writers without a queue or a speed measure; SWFormatter overrides both.
     */
    public long getQueuedDuration(){
    	return 0L;
    }
    
    public int getWriteSpeed(){
    	return 0;
    }
    
    

    /**
     * RTMP always yields SWFormatter, whatever the type. MP4 maps each type to a subclass, and
     * UnSpecified is treated like Native. Any other format, including null, logs an error and
     * returns null. A null type with MP4 throws NullPointerException from the switch.
     */
    public static VideoFormatter create(VideoFormat format, VideoFormatterType type){
        VideoFormatter formatter = null;
        if(format == VideoFormat.RTMP){
        	formatter = new SWFormatter();
        	formatter.format = format;
        	formatter.type = type;
        }
        else if(format == VideoFormat.MP4){
            switch(type){
                case Hardware:
                    formatter = new HWMP4Generator();
                    break;
                case Looper:
                    formatter = new AdvancedMP4Generator();
                    break;
                case Native:
                    formatter = new NativeMP4Generator();
                    break;
                case Software:
                    formatter = new SWFormatter();
                    break;
                case HLooper:
                    formatter = new AdvancedHWMP4Generator();
                    break;
                case UnSpecified:
                    formatter = new NativeMP4Generator();
                    break;
            }
            if(formatter != null){
                formatter.type = type;
                formatter.format = format;
            }
        }
        else{
            formatter = null;
            _log.e("only support mp4/rtmp format now");
        }
        return formatter;
    }

    public VideoFormatterType getType(){
        return type;
    }
    public VideoFormat getFormat(){
    	return format;
    }
    
    public static boolean isSupportMuxer(){
        return false;
    }
    
    public void setMagicRecorderListener(MagicRecorder.MagicRecorderListener listener){
    	this.listener=listener;
    }
    
    public interface LiveLogWriteListener {
    	void liveLogWriteFinish();
    }
    
	public void setmLiveLogWriteListener(LiveLogWriteListener mLiveLogWriteListener) {
		this.mLiveLogWriteListener = mLiveLogWriteListener;
	}
}
