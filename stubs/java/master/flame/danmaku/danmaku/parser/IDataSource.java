/*
 * Stand-in for DanmakuFlameMaster (not available): loaded danmaku data.
 */
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();

    void release();
}
