/*
 * Adapts the abstract VideoFormatter to a native writer: create() obtains a native context handle,
 * and every track, frame, flush and stats call passes that handle to a native method. Heap
 * (non-direct) buffers are copied into a reused byte array before the native call, while direct
 * buffers are passed as they are. When relay support is requested and the output is an rtmp: URL,
 * create() also parses the URL, starts a MagicRay instance and registers the RTMP host and port as
 * mapped to a loopback address through the static alternative-host natives. destroy() releases the
 * native context, removes that mapping and releases the MagicRay instance, in that order.
 * isGopClosure() returns false, so the base class passes frames straight through without its
 * interleaving queues.
 */
package com.velnerix.magicsdk.core.format;

import com.velnerix.magicray.MagicRay;
import com.velnerix.magicsdk.core.util.Log;

import java.nio.ByteBuffer;

public final class SWFormatter extends VideoFormatter {
    public static native void delAlternativeHost(String alt_host, int alt_port);
    public static native void enableAlternativeHost(boolean enable);
    public static native void setAlternativeHost(String _rtmp_host, int rtmp_port, String alt_host, int alt_port);

    private static final String TAG = "SWFormatter";
    private static final Log _log = Log.getLog(TAG);

    /**
     * Capturing groups: 1 is the host, 3 the optional port digits, 4 the application and 6 the
     * optional rest after the application; for host h, port 1936, application live and stream s,
     * group 3 is "1936" and group 6 is "s".
     */
    private static final java.util.regex.Pattern rtmpUrlPattern = java.util.regex.Pattern.compile(
        "^rtmp://([^/:]+)(:(\\d+))*/([^/]+)(/(.*))*$"
    );

    /**
     * Handle returned by nativeCreate; 0 means no native writer exists, and destroy() resets it to
     * 0 so a second destroy() skips nativeDestroy.
     */
    private long nativeCtx = 0;
    private MagicRay magic_ray;
    private String outputFileName;
    /**
     * Scratch array shared by every bb2Arr call, kept between calls and grown only when a frame is
     * larger than it.
     */
    private byte[] tmpBuffer = null;
    private boolean isSupportRay = false;
    /**
     * Loopback host and port passed to setAlternativeHost; a non-null host tells destroy() that
     * the mapping must be removed.
     */
    private String rayProxyHost = null;
    private int rayProxyPort = 0;

    private native long nativeCreate(String outputFileName, String logFilePath, boolean hasNoAudio, boolean isSupportRay);
    private native void nativeDestroy(long ctx);
    private native int nativeWriteVideoFrame(long ctx, byte[] arr, int offset, int size, long dts, long pts, boolean isKeyFrame);
    private native int nativeWriteVideoFrameDirect(long ctx, ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame);
    private native int nativeAddVideoTrack(long ctx, int width, int height, int fps, int bitRate, byte[] spsPps, int spsPpsLen);
    private native int nativeAddAudioTrack(long ctx, int sample_rate, int fmt, int channels, int bitRate, byte[] asc, int ascLen);
    private native int nativeWriteAudioFrameDirect(long ctx, ByteBuffer bb, int offset, int size, long pts);
    private native int nativeWriteAudioFrame(long ctx, byte[] arr, int offset, int size, long pts);
    private native void nativeFlush(long ctx);
    private native int nativeGetWriteSpeed(long ctx);
    private native long nativeGetQueuedDuration(long ctx);
    private native long nativeGetDuration(long ctx);
    @Override
    public long getNativeCtx(){
    	return nativeCtx;
    }


    /**
     * Copies size bytes from the buffer's current position into tmpBuffer starting at index
     * offset, advances bb's position by size, and returns the whole scratch array. For example,
     * size 5000 against a 4096-byte array allocates a 7048-byte array. The next call overwrites
     * the same array, so each native call must finish with it before another copy.
     */
    private byte[] bb2Arr(ByteBuffer bb, int offset, int size) {
        if (tmpBuffer == null || tmpBuffer.length < size) {
            tmpBuffer = new byte[size + 2048];
        }
        bb.get(tmpBuffer, offset, size);
        return tmpBuffer;
    }
    
    @Override
    public boolean create(String outputFileName, boolean hasNoAudio, boolean isSupportRay) {
    	// logFilePath is whatever the base class setLogFilePath last stored, and may be null if it
    	// was never called.
    	nativeCtx=nativeCreate(outputFileName, logFilePath, hasNoAudio,  isSupportRay);
    	if(nativeCtx != 0){
    		this.outputFileName = outputFileName;
    	}
        this.isSupportRay = isSupportRay;
        
        // With no relay support, or a null or non-rtmp destination, no MagicRay is started and the
        // result only reflects whether the native context was created.
        if (!isSupportRay || outputFileName == null || !outputFileName.startsWith("rtmp:")) {
            magic_ray = null;
            return nativeCtx != 0;
        }

        java.util.regex.Matcher matcher = rtmpUrlPattern.matcher(outputFileName);
        // An rtmp: URL that the pattern rejects throws instead of returning false; the native
        // context created above stays in nativeCtx until destroy().
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamName]"
            );
        }

                String streamUrl = outputFileName.substring(0, outputFileName.lastIndexOf('/'));
                String host = matcher.group(1);
                // Falls back to 1935 when the URL has no port.
                int port = matcher.group(3) != null ? 
                    Integer.parseInt(matcher.group(3)) : 1935;
                String application = matcher.group(4);
                String streamName = matcher.group(6);

                // alterPort, alterHost and udp_bitrate keep the base class defaults (null host,
                // port 0, 2000000) unless configure() ran before create().
                magic_ray = new MagicRay(alterPort);
                magic_ray.configure(alterHost, host, udp_bitrate);

                // Route the RTMP host through the local relay on the same port
                String proxyHost = "127.0.0.1";
                int proxyPort = port;
                setAlternativeHost(host, port, proxyHost, proxyPort);
                // Stored so destroy() can pass the same host and port to delAlternativeHost.
                rayProxyHost = proxyHost;
                rayProxyPort = proxyPort;

                magic_ray.run();

        return nativeCtx != 0;
    }
    @Override
    public void destroy() {
        // The native context goes first, then the host mapping, then the relay; each step is
        // guarded, so destroy() can be called after a partial or failed create().
        if (nativeCtx != 0) {
            nativeDestroy(nativeCtx);
            nativeCtx = 0;
        }
        if(rayProxyHost != null){
        	delAlternativeHost(rayProxyHost, rayProxyPort);
        	rayProxyHost = null;
        }
        if(magic_ray != null){
        	magic_ray.release();
        	magic_ray = null;
        }
    }

    @Override
    public boolean addVideoTrack(int width, int height, int fps, int bitRate, ByteBuffer ascInfo, int ascLen, ByteBuffer sps, ByteBuffer pps) {
        // Only ascInfo is sent to native code, copied from its current position; sps and pps are
        // ignored here. A native return of 0 means success.
        return nativeAddVideoTrack(nativeCtx, width, height, fps, bitRate, bb2Arr(ascInfo, 0, ascLen), ascLen) == 0;
    }

    @Override
    public boolean addAudioTrack(int sample_rate, int fmt, int channels, int bitRate, ByteBuffer ascInfo, int ascLen) {
        return nativeAddAudioTrack(nativeCtx, sample_rate, fmt, channels, bitRate, bb2Arr(ascInfo, 0, ascLen), ascLen) == 0;
    }

    @Override
    protected boolean isGopClosure(){
        return false;
    }

    @Override
    protected int onVideoFrame(ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame) {
        // Position is reset to 0 so that the explicit offset in both the direct and the heap path
        // counts from the start of the buffer.
        bb.rewind();
        int status;
        if(bb.isDirect()){
            status = nativeWriteVideoFrameDirect(nativeCtx, bb, offset, size, dts, pts, isKeyFrame);
        }
        else{
            bb.position(offset);
            // The heap path copies the frame from offset into tmpBuffer, so the native call always
            // reads from index 0.
            status = nativeWriteVideoFrame(nativeCtx, bb2Arr(bb, 0, size), 0, size, dts, pts, isKeyFrame);
        }
        return status;
    }


    @Override
    protected int onAudioFrame(ByteBuffer bb, int offset, int size, long pts) {
        int status;
        if(bb.isDirect()){
            status = nativeWriteAudioFrameDirect(nativeCtx, bb, offset, size, pts);
        }
        else{
            // Same copy scheme as video: after position(offset) the bytes land at index 0 of the
            // scratch array.
            bb.position(offset);
            status = nativeWriteAudioFrame(nativeCtx, bb2Arr(bb, 0, size), 0, size, pts);
        }
        return status;
    }
    
    /**
     * Clip recording is not supported here; the clip setters return -1 and recordClip returns
     * REC_CLIP_UNSUPPORTED.
     */
    @Override
	public int setExpectedClipDurationSeconds(int clipSeconds) {
		return -1;
	}
    @Override
	public int setMinimalClipDurationSeconds(int clipSeconds){
		return -1;
	}
    @Override
	public int recordClip(String fileName){
		return REC_CLIP_UNSUPPORTED;
	}

    @Override
    protected void onFlush() {
        nativeFlush(nativeCtx);
    }
    
    @Override
	public long getLastRecordDuration(){
    	return nativeGetDuration(nativeCtx);
    }
    
    @Override
    public long getQueuedDuration(){
    	// Returns 0 after destroy() or a failed create() instead of calling native code with a
    	// zero handle.
    	if(nativeCtx != 0){
    		return nativeGetQueuedDuration(nativeCtx);
    	}
    	return 0;
    }
    
    @Override
    public int getWriteSpeed(){
    	if(nativeCtx != 0){
    		return nativeGetWriteSpeed(nativeCtx);
    	}
    	return 0;
    }
    
	/**
	 * Logs at error level, then notifies the listener set by configure() or
	 * setmLiveLogWriteListener(); with no listener only the log line is written.
	 */
	public void writeLiveLogFinishCallback() {
		_log.e("writeLiveLogFinishCallback");
		if (null != mLiveLogWriteListener) {
			mLiveLogWriteListener.liveLogWriteFinish();
		}
	}
	
}
