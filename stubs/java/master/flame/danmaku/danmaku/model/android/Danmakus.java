/*
 * Stand-in for DanmakuFlameMaster (not available): danmaku kept in time order.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * Each item is inserted after every item with an equal or earlier time.
 */
public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> mItems = new ArrayList<BaseDanmaku>();

    @Override
    public boolean addItem(BaseDanmaku item) {
        int i = mItems.size();
        while (i > 0 && mItems.get(i - 1).time > item.time) {
            i--;
        }
        mItems.add(i, item);
        return true;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    public List<BaseDanmaku> getItems() {
        return mItems;
    }
}
