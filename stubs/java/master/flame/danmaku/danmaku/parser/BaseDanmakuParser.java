/*
 * Stand-in for DanmakuFlameMaster (not available): turns a data source into danmaku; DanmakuView.prepare
 * gives it the settings, displayer and timer before it parses.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public abstract class BaseDanmakuParser {
    protected IDataSource<?> mDataSource;
    protected DanmakuTimer mTimer;
    protected DanmakuContext mContext;
    protected float mDispDensity;
    private IDisplayer mDisp;
    private IDanmakus mDanmakus;

    public BaseDanmakuParser load(IDataSource<?> source) {
        mDataSource = source;
        return this;
    }

    public BaseDanmakuParser setConfig(DanmakuContext context) {
        mContext = context;
        return this;
    }

    public BaseDanmakuParser setDisplayer(IDisplayer disp) {
        mDisp = disp;
        mDispDensity = disp.getDensity();
        return this;
    }

    public IDisplayer getDisplayer() {
        return mDisp;
    }

    public BaseDanmakuParser setTimer(DanmakuTimer timer) {
        mTimer = timer;
        return this;
    }

    /** Parses once; later calls give the same danmaku. */
    public IDanmakus getDanmakus() {
        if (mDanmakus == null) {
            mDanmakus = parse();
            if (mDataSource != null) {
                mDataSource.release();
            }
        }
        return mDanmakus;
    }

    protected abstract IDanmakus parse();
}
