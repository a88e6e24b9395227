/*
 * Draws one line of text and, when the text is wider than the view, scrolls it leftwards in a loop
 * driven by handler messages. A second, 10-second timer asks the end listener whether to drop the
 * text or keep scrolling it. Setting text and attaching arm both timers, while detaching clears
 * every message and sets a stop flag that keeps pending steps from rescheduling. The type picks a
 * white or red text colour at draw time.
 */
package com.velnerix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velnerix.util.AndroidUtils;

public class MarqueeTextView extends View {
    private static final int  MARQUEE_STEP     = 4; //每次偏移多少
    private static final long MARQUEE_SPACE    = 32; //每次偏移间隔时间
    private static final long MARQUEE_DELAYED  = 500; //每次重复时间
    private static final long NEXT_DELAYED     = 10000;//延迟10秒没有滚动完则退出下一个
    private static final int  MSG_WHAT_MARQUEE = 101;
    private static final int  MSG_WHAT_NEXT    = 102;

    public static final int TOAST = 0;
    public static final int GIFT  = 1;
    private float mTextWidth;
    private float mCoordinateX;
    /**
     * A sentinel meaning the baseline is not computed yet; it is set on the first draw with text
     * and kept afterwards.
     */
    private int   mBaseline    = -1000;
    private Paint mPaint;
    private boolean mStopMarquee;
    private CharSequence         mText;
    private OnMarqueeEndListener mOnMarqueeEndListener;
    private int                  type  = TOAST;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(AndroidUtils.sp2px(getContext(), 14));
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Pending steps and timeouts are cancelled before measuring. The 10-second timer is armed only
     * for non-empty text, and scrolling starts from x = 0 after 500 ms.
     */
    public void setMarqueeText(CharSequence text) {
        mText = text;
        if (mHandler.hasMessages(MSG_WHAT_MARQUEE)) {
            mHandler.removeMessages(MSG_WHAT_MARQUEE);
        }
        if (mHandler.hasMessages(MSG_WHAT_NEXT)) {
            mHandler.removeMessages(MSG_WHAT_NEXT);
        }
        mTextWidth = mText != null ? mPaint.measureText(mText.toString()) : 0;
        mCoordinateX = 0;
        if (!TextUtils.isEmpty(mText)) {
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_NEXT, NEXT_DELAYED);
        }
        invalidate();
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_MARQUEE, MARQUEE_DELAYED);
    }

    public CharSequence getMarqueeText() {
        return mText;
    }

    public void setmOnMarqueeEndListener(OnMarqueeEndListener listener) {
        mOnMarqueeEndListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mStopMarquee = false;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_WHAT_MARQUEE);
            mHandler.removeMessages(MSG_WHAT_NEXT);
            // Reattaching resumes scrolling at once and re-arms the 10-second timer, even when
            // there is no text.
            mHandler.sendEmptyMessage(MSG_WHAT_MARQUEE);
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_NEXT, NEXT_DELAYED);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mStopMarquee = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_WHAT_MARQUEE:
                    onMarqueeUpdate();
                    break;

                case MSG_WHAT_NEXT:
                    onMarqueeEnd();
                    break;
            }
        }

        ;
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(mText)) {
            if (mBaseline == -1000) {
                Rect rect = new Rect();
                mPaint.getTextBounds(mText.toString(), 0, mText.length(), rect);
                Paint.FontMetricsInt fontMetricsInt = mPaint.getFontMetricsInt();
                // Centres the text vertically: with height 60, top -20 and bottom 5, (60 - 5 - 20)
                // / 2 = 17, and adding 20 gives a baseline of 37.
                mBaseline = (getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            }
            switch (type) {
                case TOAST:
                    mPaint.setColor(Color.WHITE);
                    break;
                case GIFT:
                    mPaint.setColor(Color.RED);
                    break;
            }
            canvas.drawText(mText, 0, mText.length(), mCoordinateX, mBaseline, mPaint);
        }
    }

    /**
     * 文字滚动更新
     */
    private void onMarqueeUpdate() {
        // Text that fits in the view stays still at x = 0, and no further step is scheduled.
        if (mTextWidth < getWidth()) {
            return;
        }
        // With a view width of 300 and a text width of 500, the text moves 4 px every 32 ms until
        // x = -304, after 76 steps, then restarts at 0 after a 500 ms pause.
        if (Math.abs(mCoordinateX) + getWidth() > mTextWidth + 100) {//起始偏移量不要太行,100px就可以
            marqueeAgain();
        } else {
            if (!mStopMarquee) {
                mCoordinateX -= MARQUEE_STEP;
                invalidate();
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_MARQUEE, MARQUEE_SPACE);
            }
        }
    }

    /**
     * 文字滚动完毕
     */
    private void onMarqueeEnd() {
        // A null listener or a false return restarts the scroll from the beginning; a true return
        // clears the text so nothing is drawn.
        if (mOnMarqueeEndListener == null || !mOnMarqueeEndListener.onEnd(mText)) {
            mHandler.removeMessages(MSG_WHAT_MARQUEE);
            marqueeAgain();
        } else {
            mText = null;
            invalidate();
        }
    }

    /**
     * 再次滚动
     */
    private void marqueeAgain() {
        // Skipped once detached, so no new step is queued.
        if (!mStopMarquee) {
            mCoordinateX = 0;
            invalidate();
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_MARQUEE, MARQUEE_DELAYED);
        }
    }

    /**
     * 滚动事件监听器
     */
    public interface OnMarqueeEndListener {
        boolean onEnd(CharSequence text);
    }

    public void setType(int type) {
        this.type = type;
    }
}
