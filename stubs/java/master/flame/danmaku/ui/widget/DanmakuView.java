/*
 * Stand-in for DanmakuFlameMaster (not available): a plain renderer. It keeps every danmaku it is
 * given (parsed or added) in the public list danmakus, runs its own clock (ms of the video) between
 * start/seekTo and pause, and draws the danmaku due at that time as plain text scrolling right to
 * left while shown.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    /** Base time a danmaku takes to cross the view, in ms. */
    private static final long DURATION = 3800;
    private static final int LINES = 5;

    /** Test hook: every danmaku this view was given, parsed or added, in the order received. */
    public final List<BaseDanmaku> danmakus = new ArrayList<BaseDanmaku>();

    private final DanmakuTimer mTimer = new DanmakuTimer();
    private final Set<BaseDanmaku> mShownOnce = new HashSet<BaseDanmaku>();
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final SpannedCacheStuffer mStuffer = new SpannedCacheStuffer();
    private DrawHandler.Callback mCallback;
    private OnDanmakuClickListener mClickListener;
    private DanmakuContext mContext = DanmakuContext.create();
    private boolean mPrepared, mStarted, mPaused, mShown = true;
    private long mBaseTime, mBaseUptime;

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /**
     * Only stored: this stub handles no touches and never calls it, while DanmakuFlameMaster calls
     * it when a danmaku is tapped.
     */
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Empty here; DanmakuFlameMaster switches its drawing cache on or off.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    /** Gives the parser the settings, this view's density and the clock, then parses on the main thread. */
    public void prepare(final BaseDanmakuParser parser, DanmakuContext context) {
        mContext = context;
        final float density = getResources().getDisplayMetrics().density;
        parser.setConfig(context).setTimer(mTimer).setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return density;
            }
        });
        // Parsing runs on the main thread once this call returns, while DanmakuFlameMaster
        // prepares on its own drawing thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IDanmakus parsed = parser.getDanmakus();
                if (parsed instanceof Danmakus) {
                    danmakus.addAll(((Danmakus) parsed).getItems());
                }
                mPrepared = true;
                if (mCallback != null) {
                    mCallback.updateTimer(mTimer);
                    mCallback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void addDanmaku(BaseDanmaku item) {
        danmakus.add(item);
        invalidate();
    }

    public void start(long position) {
        mStarted = true;
        mPaused = false;
        seekTo(position);
    }

    public void seekTo(Long ms) {
        mBaseTime = ms;
        mBaseUptime = SystemClock.uptimeMillis();
        mTimer.update(ms);
        invalidate();
    }

    public void pause() {
        if (mStarted && !mPaused) {
            mBaseTime = getCurrentTime();
            mPaused = true;
        }
    }

    public void resume() {
        if (!mPrepared) {
            return;
        }
        if (!mStarted) {
            start(0);
        } else if (mPaused) {
            mPaused = false;
            seekTo(mBaseTime);
        }
    }

    public long getCurrentTime() {
        long now = !mStarted ? 0 : mPaused ? mBaseTime : mBaseTime + SystemClock.uptimeMillis() - mBaseUptime;
        mTimer.update(now);
        return now;
    }

    public void show() {
        mShown = true;
        invalidate();
    }

    public void hide() {
        mShown = false;
        invalidate();
    }

    public void release() {
        mPrepared = mStarted = false;
        danmakus.clear();
        mShownOnce.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mShown || !mStarted) {
            return;
        }
        long now = getCurrentTime();
        long duration = (long) (DURATION * mContext.scrollSpeedFactor);
        int line = 0;
        for (BaseDanmaku d : new ArrayList<BaseDanmaku>(danmakus)) {
            if (d.time > now || d.time + duration <= now) {
                continue;
            }
            mStuffer.measure(d, mPaint, false);
            mPaint.setTextSize(d.textSize * mContext.scaleTextSize);
            mPaint.setColor(d.textColor);
            mPaint.setShadowLayer(2, 1, 1, d.textShadowColor);
            float x = getWidth() - (getWidth() + d.paintWidth) * (now - d.time) / duration;
            // Rows cycle through five, one per due danmaku, with no collision checks;
            // DanmakuFlameMaster fits rows to the view's height and keeps danmaku apart.
            float y = (line++ % LINES + 1) * d.paintHeight;
            canvas.drawText(String.valueOf(d.text), x + d.padding, y, mPaint);
            if (mShownOnce.add(d) && mCallback != null) {
                mCallback.danmakuShown(d);
            }
        }
        if (mCallback != null) {
            mCallback.updateTimer(mTimer);
        }
        if (!mPaused) {
            postInvalidateOnAnimation();
        }
    }
}
