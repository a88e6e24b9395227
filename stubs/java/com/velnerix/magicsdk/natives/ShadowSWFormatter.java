/*
 * Stand-in for the native RTMP writer behind SWFormatter (librtmp; can't run here), as a Robolectric
 * shadow of SWFormatter's native methods (registered in src/test/resources/robolectric.properties).
 * It takes rtmp://host[:port]/app[/stream] URLs (port 1935 when none), connects to host:port over
 * TCP at the first frame and sends the stream as FLV tags (no RTMP handshake or chunking). A failed
 * connect or send returns MagicErrCode.Writer_SendFailed. It counts the packets and bytes sent and,
 * when destroyed, writes them to the live log and calls writeLiveLogFinishCallback.
 */
package com.velnerix.magicsdk.natives;

import com.velnerix.magicsdk.core.MagicErrCode;
import com.velnerix.magicsdk.core.format.SWFormatter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(SWFormatter.class)
public class ShadowSWFormatter {
    private static final Pattern RTMP_URL = Pattern.compile("^rtmp://([^/:]+)(:(\\d+))?/([^/]+)(/(.*))?$");
    private static final Map<String, String> sAlternativeHosts = new HashMap<>();
    private static boolean sAlternativeHostEnabled = true;

    @RealObject
    private SWFormatter realFormatter;

    private String url;
    private String host;
    private int port;
    private String logFilePath;
    private boolean hasNoAudio;
    private byte[] videoConfig;
    private byte[] audioConfig;
    private Socket socket;
    private FlvMuxer flv;
    private boolean broken;
    private long firstPtsUs = -1;
    private long lastPtsUs = -1;
    private long speedWindowStartMs;
    private long speedWindowBytes;
    private int writeSpeed;

    @Implementation
    protected long nativeCreate(String outputFileName, String logFilePath, boolean hasNoAudio, boolean isSupportRay) {
        Matcher m = outputFileName == null ? null : RTMP_URL.matcher(outputFileName);
        if (m == null || !m.matches()) {
            return 0;
        }
        url = outputFileName;
        host = m.group(1);
        port = m.group(3) != null ? Integer.parseInt(m.group(3)) : 1935;
        this.logFilePath = logFilePath;
        this.hasNoAudio = hasNoAudio;
        return 1;
    }

    @Implementation
    protected int nativeAddVideoTrack(long ctx, int width, int height, int fps, int bitRate, byte[] spsPps, int spsPpsLen) {
        videoConfig = Arrays.copyOf(spsPps, spsPpsLen);
        return 0;
    }

    @Implementation
    protected int nativeAddAudioTrack(long ctx, int sampleRate, int fmt, int channels, int bitRate, byte[] asc, int ascLen) {
        audioConfig = Arrays.copyOf(asc, ascLen);
        return 0;
    }

    @Implementation
    protected int nativeWriteVideoFrame(long ctx, byte[] arr, int offset, int size, long dts, long pts, boolean isKeyFrame) {
        if (!connect()) {
            return MagicErrCode.Writer_SendFailed;
        }
        try {
            flv.writeVideo(arr, offset, size, dts, pts, isKeyFrame);
        } catch (IOException e) {
            return fail(e);
        }
        return sent(pts);
    }

    @Implementation
    protected int nativeWriteVideoFrameDirect(long ctx, ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame) {
        return nativeWriteVideoFrame(ctx, copy(bb, offset, size), 0, size, dts, pts, isKeyFrame);
    }

    @Implementation
    protected int nativeWriteAudioFrame(long ctx, byte[] arr, int offset, int size, long pts) {
        if (!connect()) {
            return MagicErrCode.Writer_SendFailed;
        }
        try {
            flv.writeAudio(arr, offset, size, pts);
        } catch (IOException e) {
            return fail(e);
        }
        return sent(pts);
    }

    @Implementation
    protected int nativeWriteAudioFrameDirect(long ctx, ByteBuffer bb, int offset, int size, long pts) {
        return nativeWriteAudioFrame(ctx, copy(bb, offset, size), 0, size, pts);
    }

    /** Every tag is sent as it is written, so there is nothing left to flush. */
    @Implementation
    protected void nativeFlush(long ctx) {
    }

    /** Bytes sent per second, over the last full second. */
    @Implementation
    protected int nativeGetWriteSpeed(long ctx) {
        return writeSpeed;
    }

    /** Sending is synchronous: nothing waits in a queue. */
    @Implementation
    protected long nativeGetQueuedDuration(long ctx) {
        return 0;
    }

    @Implementation
    protected long nativeGetDuration(long ctx) {
        return firstPtsUs < 0 ? 0 : lastPtsUs - firstPtsUs;
    }

    @Implementation
    protected void nativeDestroy(long ctx) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed by the peer
            }
        }
        if (logFilePath != null) {
            try (Writer log = new FileWriter(logFilePath)) {
                log.write("url=" + url + "\nvideo_packets=" + (flv == null ? 0 : flv.videoPackets)
                        + "\naudio_packets=" + (flv == null ? 0 : flv.audioPackets)
                        + "\nbytes=" + (flv == null ? 0 : flv.bytes)
                        + "\nduration_us=" + nativeGetDuration(ctx) + "\nbroken=" + broken + "\n");
            } catch (IOException e) {
                System.err.println("RTMP stand-in: can't write " + logFilePath + ": " + e);
            }
            realFormatter.writeLiveLogFinishCallback();
        }
    }

    @Implementation
    protected static void setAlternativeHost(String rtmpHost, int rtmpPort, String altHost, int altPort) {
        synchronized (sAlternativeHosts) {
            sAlternativeHosts.put(rtmpHost + ":" + rtmpPort, altHost + ":" + altPort);
        }
    }

    @Implementation
    protected static void enableAlternativeHost(boolean enable) {
        sAlternativeHostEnabled = enable;
    }

    @Implementation
    protected static void delAlternativeHost(String altHost, int altPort) {
        synchronized (sAlternativeHosts) {
            Iterator<String> it = sAlternativeHosts.values().iterator();
            while (it.hasNext()) {
                if (it.next().equals(altHost + ":" + altPort)) {
                    it.remove();
                }
            }
        }
    }

    private boolean connect() {
        if (flv != null || broken) {
            return !broken;
        }
        String target = host + ":" + port;
        synchronized (sAlternativeHosts) {
            if (sAlternativeHostEnabled && sAlternativeHosts.containsKey(target)) {
                target = sAlternativeHosts.get(target);
            }
        }
        int colon = target.lastIndexOf(':');
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 3000);
            // The socket gets the 13-byte FLV file header ahead of the first tag, whereas librtmp
            // drops that header and carries each tag's body inside RTMP messages.
            flv = new FlvMuxer(new BufferedOutputStream(socket.getOutputStream()), !hasNoAudio);
            if (videoConfig != null) {
                flv.writeVideoConfig(videoConfig);
            }
            if (audioConfig != null) {
                flv.writeAudioConfig(audioConfig);
            }
            speedWindowStartMs = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            fail(e);
            return false;
        }
    }

    private int fail(IOException e) {
        System.err.println("RTMP stand-in: " + url + ": " + e);
        broken = true;
        return MagicErrCode.Writer_SendFailed;
    }

    private int sent(long ptsUs) {
        if (firstPtsUs < 0) {
            firstPtsUs = ptsUs;
        }
        lastPtsUs = Math.max(lastPtsUs, ptsUs);
        long now = System.currentTimeMillis();
        if (now - speedWindowStartMs >= 1000) {
            writeSpeed = (int) ((flv.bytes - speedWindowBytes) * 1000 / (now - speedWindowStartMs));
            speedWindowBytes = flv.bytes;
            speedWindowStartMs = now;
        }
        return 0;
    }

    private static byte[] copy(ByteBuffer bb, int offset, int size) {
        byte[] arr = new byte[size];
        ByteBuffer dup = bb.duplicate();
        dup.position(offset);
        dup.get(arr);
        return arr;
    }
}
