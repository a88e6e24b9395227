/*
 * Stand-in for DanmakuFlameMaster (not available): a collection of danmaku.
 */
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    boolean addItem(BaseDanmaku item);

    int size();
}
