/*
 * Shows a loading indicator whose two antenna images swing back and forth between -30 and 30
 * degrees while the view is attached and visible. Attaching starts the swing, and detaching or
 * hiding sets a stop flag. Each antenna runs its own chain of two 300 ms rotations, linked by
 * animation listeners and the handler. The flag is read only in the handler, so stopping never
 * cuts a swing short.
 */
package com.velnerix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

/**
 * @description 加载页面loading提示
 */
public class LoadingView extends FrameLayout {
    private ImageView           iv_antenna_left;
    private ImageView           iv_antenna_right;
    private RotateAnimation     leftRight;
    private RotateAnimation     rightRight;
    private static final int WHAT_ANIM = 101;
    private              boolean stopAnim;
    /**
     * Restarts the rising swing for the antenna whose chain just finished its falling half, but
     * only while stopAnim is false. The message carries the animation itself: identity with
     * leftRight picks the left antenna, and any other animation goes to the right one.
     */
    private Handler mHandler            = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!stopAnim) {
                switch (msg.what) {
                    case WHAT_ANIM:
                        RotateAnimation animation = (RotateAnimation) msg.obj;
                        if (animation == leftRight) {
                            iv_antenna_left.startAnimation(leftRight);
                        } else {
                            iv_antenna_right.startAnimation(rightRight);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    public LoadingView(Context context) {
        super(context);
        init(context);

    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnim();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
    }

    /**
     * The antennas swing only while the view is shown: hidden, the loop ends after its current
     * swing; shown again, it starts over.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // leftRight is null until the first start, so nothing happens before attach. When
        // isShown() equals stopAnim the state is out of step: shown while stopped starts the
        // swing, hidden while running stops it.
        if (leftRight != null && isShown() == stopAnim) {
            if (stopAnim) {
                startAnim();
            } else {
                stopAnim();
            }
        }
    }

    private void init(Context context) {
        inflate(context, R.layout.view_loading, this);
    }

    private void startAnim() {
        stopAnim = false;
        // The views and animations are looked up and built once, on the first start, and reused
        // afterwards.
        if (leftRight == null) {
            iv_antenna_left = (ImageView) findViewById(R.id.iv_antenna_left);
            iv_antenna_right = (ImageView) findViewById(R.id.iv_antenna_right);
            int width = AndroidUtils.dip2px(getContext(), 5);
            int height = AndroidUtils.dip2px(getContext(), 10);
            // The pivot is the bottom centre of a 5 dp by 10 dp box converted to pixels, so each
            // antenna swings about its base.
            leftRight = new RotateAnimation(-30, 30, width / 2, height);
            rightRight = new RotateAnimation(-30, 30, width / 2, height);
            RotateAnimation leftLeft = new RotateAnimation(30, -30, width / 2, height);
            RotateAnimation rightLeft = new RotateAnimation(30, -30, width / 2, height);

            setListener(leftRight, leftLeft, iv_antenna_left);
            setListener(rightRight, rightLeft, iv_antenna_right);
        }
        // Each start restarts both antennas from -30 degrees.
        iv_antenna_left.startAnimation(leftRight);
        iv_antenna_right.startAnimation(rightRight);

    }

    private void stopAnim() {
        stopAnim = true;
    }

    /**
     * Links the two swings of one antenna: the end of right starts left directly on the view, and
     * the end of left posts a message so the handler decides whether to start right again.
     * fillAfter holds each angle between swings.
     */
    private void setListener(final RotateAnimation right, final RotateAnimation left, final View view) {
        left.setDuration(300);
        right.setDuration(300);
        left.setFillAfter(true);
        right.setFillAfter(true);
        right.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(left);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        left.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //延迟刷新
                Message message = mHandler.obtainMessage(WHAT_ANIM);
                message.obj = right;
                mHandler.sendMessage(message);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
