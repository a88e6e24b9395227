/*
 * Stand-in for the native muxers (the RTMP writer's FLV payload and the MP4 writer; can't run here):
 * writes an FLV stream of H.264/AAC tags and counts what it wrote. Timestamps come in microseconds
 * and are written in milliseconds.
 */
package com.velnerix.magicsdk.natives;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class FlvMuxer {
    private final OutputStream out;
    public int videoPackets;
    public int audioPackets;
    public long bytes;

    public FlvMuxer(OutputStream out, boolean hasAudio) throws IOException {
        this.out = out;
        byte[] header = {'F', 'L', 'V', 1, (byte) (hasAudio ? 5 : 1), 0, 0, 0, 9, 0, 0, 0, 0};
        out.write(header);
        bytes = header.length;
    }

    public void writeVideoConfig(byte[] config) throws IOException {
        tag(9, 0, new byte[]{0x17, 0, 0, 0, 0}, config, 0, config.length);
    }

    public void writeAudioConfig(byte[] config) throws IOException {
        tag(8, 0, new byte[]{(byte) 0xaf, 0}, config, 0, config.length);
    }

    public void writeVideo(byte[] data, int offset, int size, long dtsUs, long ptsUs, boolean isKeyFrame) throws IOException {
        int cts = (int) ((ptsUs - dtsUs) / 1000);
        tag(9, dtsUs / 1000, new byte[]{(byte) (isKeyFrame ? 0x17 : 0x27), 1, (byte) (cts >> 16), (byte) (cts >> 8), (byte) cts},
                data, offset, size);
        videoPackets++;
    }

    public void writeAudio(byte[] data, int offset, int size, long ptsUs) throws IOException {
        tag(8, ptsUs / 1000, new byte[]{(byte) 0xaf, 1}, data, offset, size);
        audioPackets++;
    }

    private void tag(int type, long timeMs, byte[] head, byte[] data, int offset, int size) throws IOException {
        int len = head.length + size;
        int ts = (int) timeMs;
        ByteBuffer tag = ByteBuffer.allocate(11 + len + 4);
        tag.put((byte) type).put((byte) (len >> 16)).put((byte) (len >> 8)).put((byte) len)
                .put((byte) (ts >> 16)).put((byte) (ts >> 8)).put((byte) ts).put((byte) (ts >> 24))
                .put(new byte[3]).put(head).put(data, offset, size).putInt(11 + len);
        out.write(tag.array());
        out.flush();
        bytes += tag.capacity();
    }
}
