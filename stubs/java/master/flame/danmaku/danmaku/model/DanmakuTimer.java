/*
 * Stand-in for DanmakuFlameMaster (not available): the renderer's clock, in ms of the video.
 */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;

    public long update(long curr) {
        long passed = curr - currMillisecond;
        currMillisecond = curr;
        return passed;
    }
}
