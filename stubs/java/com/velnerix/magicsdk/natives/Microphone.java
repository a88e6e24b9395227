/*
 * Stand-in for the microphone (AudioRecord; can't run here): read() takes as long as the PCM it
 * returns lasts and fills it with a quiet 440 Hz tone, 16-bit little-endian.
 */
package com.velnerix.magicsdk.natives;

public final class Microphone {
    private final int sampleRate;
    private final int channels;
    private long startMs = -1;
    private long samples;

    public Microphone(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /** Returns the bytes read, a whole number of sample frames. */
    public int read(byte[] buffer, int offset, int size) throws InterruptedException {
        int frames = size / (2 * channels);
        if (startMs < 0) {
            startMs = System.currentTimeMillis();
        }
        long wait = startMs + (samples + frames) * 1000 / sampleRate - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        for (int i = 0; i < frames; i++, samples++) {
            short v = (short) (1000 * Math.sin(2 * Math.PI * 440 * samples / sampleRate));
            for (int c = 0; c < channels; c++) {
                buffer[offset++] = (byte) v;
                buffer[offset++] = (byte) (v >> 8);
            }
        }
        return frames * 2 * channels;
    }
}
