/*
 * Stand-in for DanmakuFlameMaster (not available): one danmaku: text shown from time (ms of the video).
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public long time;
    public CharSequence text;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public int index;
    public int padding;
    public int priority;
    public boolean isLive;
    public float paintWidth;
    public float paintHeight;
    private final int mType;
    private DanmakuTimer mTimer;

    public BaseDanmaku(int type) {
        mType = type;
    }

    public void setTimer(DanmakuTimer timer) {
        mTimer = timer;
    }
}
