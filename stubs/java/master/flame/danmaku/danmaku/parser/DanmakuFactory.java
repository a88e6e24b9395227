/*
 * Stand-in for DanmakuFlameMaster (not available): makes danmaku; only right-to-left scrolling ones are
 * supported, other types give null.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class DanmakuFactory {
    public BaseDanmaku createDanmaku(int type) {
        return createDanmaku(type, null);
    }

    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku(type) : null;
    }
}
