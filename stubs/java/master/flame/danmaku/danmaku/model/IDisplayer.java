/*
 * Stand-in for DanmakuFlameMaster (not available): the surface danmaku are drawn on.
 */
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    int DANMAKU_STYLE_STROKEN = 2;

    float getDensity();
}
