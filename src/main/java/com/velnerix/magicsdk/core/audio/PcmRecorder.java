package com.velnerix.magicsdk.core.audio;

import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.natives.Microphone;

import java.nio.ByteBuffer;

/**
 * Records 16-bit PCM from the microphone (the Microphone stand-in here) on its own thread and
 * hands it on in blocks of getBufferSize bytes.
 */
public class PcmRecorder {
    private static final Log log = Log.getLog("PcmRecorder");

    public interface PcmListener {
        /** pcm holds size bytes; the block's first sample was taken at captureTimeUs (System.nanoTime / 1000). */
        void onPcmData(ByteBuffer pcm, int size, long captureTimeUs);
    }

    private final int sampleRate;
    private final int channelCount;
    private final PcmListener listener;
    private Thread thread;

    public PcmRecorder(int sampleRate, int channelCount, PcmListener listener) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.listener = listener;
    }

    /**
     * Bytes of one block: 1024 samples per channel, the size of an AAC frame. sampleFormat 0 is
     * 8-bit, 1 16-bit, anything else 32-bit.
     */
    public static int getBufferSize(int sampleRate, int sampleFormat, int channelCount) {
        int bytesPerSample = sampleFormat == 0 ? 1 : sampleFormat == 1 ? 2 : 4;
        return 1024 * channelCount * bytesPerSample;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread("PcmRecorder") {
            @Override
            public void run() {
                Microphone mic = new Microphone(sampleRate, channelCount);
                byte[] block = new byte[getBufferSize(sampleRate, 1, channelCount)];
                long blockUs = 1024 * 1000000L / sampleRate;
                try {
                    while (!isInterrupted()) {
                        int n = mic.read(block, 0, block.length);
                        listener.onPcmData(ByteBuffer.wrap(block, 0, n), n, System.nanoTime() / 1000 - blockUs);
                    }
                } catch (InterruptedException e) {
                    log.i("stopped");
                }
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
